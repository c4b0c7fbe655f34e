package app.ads

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Keeps the loaded interstitial; fallback, when given, runs once the load has ended either way.
 */
class InterstitialLoadCallback(private val fallback: (() -> Unit)?) : InterstitialAdLoadCallback() {
	override fun onAdLoaded(ad: InterstitialAd) {
		InterstitialManager.interstitialAd = ad
		// The fallback runs after the ad is stored, so it already sees the new one.
		fallback?.invoke()
	}

	override fun onAdFailedToLoad(error: LoadAdError) {
		// On failure any ad from an earlier load is dropped as well.
		InterstitialManager.interstitialAd = null
		fallback?.invoke()
	}
}
