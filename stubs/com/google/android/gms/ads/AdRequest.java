// Stand-in for the ad service's ad request (com.google.android.gms.ads.AdRequest) and its Builder.
package com.google.android.gms.ads;

public class AdRequest {

    private final boolean flag;

    private AdRequest(boolean flag) {
        this.flag = flag;
    }

    public static class Builder {

        private boolean flag;

        public Builder a(boolean flag) {
            this.flag = flag;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(flag);
        }
    }
}
