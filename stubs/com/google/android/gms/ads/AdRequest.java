// Stand-in for Google Mobile Ads (not served here): loads succeed at once and shows end at once.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
