// Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView).
// It serves no ad: it stays an empty view, and after loadAd the main thread tells the listener
// that nothing loaded, as the ad service answers later.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_NO_AD);
                }
            }
        });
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
