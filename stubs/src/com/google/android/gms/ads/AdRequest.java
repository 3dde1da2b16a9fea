// Stand-in for the Google Mobile Ads SDK's AdRequest (plain replacement: the real SDK can't be had here).
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
