// Stand-in for Google Mobile Ads (not served here): loads succeed at once and shows end at once.
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // Arguments are ignored and, unlike the real SDK, no load ever fails.
        deliver(new InterstitialAd(), callback);
    }
}
