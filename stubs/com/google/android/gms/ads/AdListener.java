// Stand-in for the ad service's listener (com.google.android.gms.ads.AdListener).
// Callers subclass it and override what they need; both callbacks do nothing here.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void a() {
    }
}
