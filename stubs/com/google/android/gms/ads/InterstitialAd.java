// Stand-in for the ad service's full-screen ad (com.google.android.gms.ads.InterstitialAd).
// Nothing is ever loaded, so a() is always false.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    // Sets the ad unit id.
    public void a(String adUnitId) {
    }

    // Whether an ad is loaded and ready to show: never here.
    public boolean a() {
        return false;
    }
}
