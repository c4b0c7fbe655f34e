// Stand-in for Google Mobile Ads (not served here): loads succeed at once and shows end at once.
package com.google.android.gms.ads;

public final class AdSize {
    /** The 320x50 banner. */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
