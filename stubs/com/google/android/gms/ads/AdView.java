// Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView).
// It serves no ad: it stays an empty view, and loadAd tells the listener that nothing loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    // Error code passed to onAdFailedToLoad: there is no ad to show.
    private static final int ERROR_NO_AD = 3;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // No ad is ever loaded here.
        if (adListener != null) {
            adListener.onAdFailedToLoad(ERROR_NO_AD);
        }
    }

    // Resume.
    public void a() {
    }

    // Pause.
    public void b() {
    }

    // Destroy.
    public void c() {
    }
}
