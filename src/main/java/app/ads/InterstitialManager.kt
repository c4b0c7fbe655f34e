/*
 * Holds one interstitial at a time. showInterstitial shows it with a callback that clears and
 * reloads it, or, if none is ready, reports false at once and starts a load.
 */
package app.ads

import com.ralratia.vpn.ui.MainActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd

object InterstitialManager {

	var interstitialAd: InterstitialAd? = null

	fun loadInterstitial(activity: MainActivity, force: Boolean = false) {
		if (!AdsConfig.consentInformation!!.canRequestAds()) return
		// force starts a new load even while an ad is held.
		if (interstitialAd == null || force) {
			InterstitialAd.load(
				activity,
				AdsConfig.interstitialAdUnitId,
				AdRequest.Builder().build(),
				InterstitialLoadCallback(null)
			)
		}
	}

	fun showInterstitial(activity: MainActivity, callback: (Boolean) -> Unit) {
		if (interstitialAd != null) {
			interstitialAd!!.fullScreenContentCallback = FullScreenAdCallback(activity, callback)
			interstitialAd?.show(activity)
		} else {
			callback(false)
			loadInterstitial(activity)
		}
	}
}
