// Stand-in for Google Mobile Ads (not served here): loads succeed at once and shows end at once.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
