// Stand-in for the ad service's ad request (com.google.android.gms.ads.AdRequest) and its Builder.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder a(boolean flag) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
