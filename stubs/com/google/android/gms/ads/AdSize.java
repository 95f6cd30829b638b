// Stand-in for the ad service's banner sizes (com.google.android.gms.ads.AdSize):
// only the two constants the app uses.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize e = new AdSize();
    public static final AdSize g = new AdSize();

    private AdSize() {
    }
}
