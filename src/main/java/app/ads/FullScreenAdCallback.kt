/*
 * Handles full-screen ad events for two ad kinds, chosen by the constructor used. For app-open,
 * dismissal or a show failure clears the cached ad and its showing flag, then loads another. For
 * interstitial, the same events clear and reload the ad and pass true or false to the caller's
 * callback.
 */
package app.ads

import android.app.Activity
import app.vpn.V2RayBridge
import com.ralratia.vpn.ui.MainActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class FullScreenAdCallback : FullScreenContentCallback {

	// V2RayBridge for the app-open variant, result callback for the interstitial variant
	private val callback: Any

	private val activity: Activity

	// 0 = app-open ad, 1 = interstitial ad
	private val kind: Int

	/**
	 * App-open variant: callback holds the bridge, and dismissal or failure clears the cached ad and
	 * requests another.
	 */
	constructor(bridge: V2RayBridge, activity: Activity) {
		this.kind = 0
		callback = bridge
		this.activity = activity
	}

	/**
	 * The handlers cast callback back to (Boolean) -> Unit, so it must be one.
	 */
	constructor(activity: MainActivity, callback: (Boolean) -> Unit) {
		this.kind = 1
		this.activity = activity
		this.callback = callback
	}

	override fun onAdClicked() {
	}

	override fun onAdFailedToShowFullScreenContent(error: AdError) {
		when (kind) {
			0 -> {
				// The cached ad is cleared first so that AppOpenLoader's cached-ad check does not
				// skip the reload.
				AdsConfig.appOpenAd = null
				AdsConfig.isShowingAppOpen = false
				AppOpenLoader.loadAppOpenAd(activity)
			}
			else -> {
				// loadInterstitial loads only when this is null, so clearing it comes before the
				// reload.
				InterstitialManager.interstitialAd = null
				InterstitialManager.loadInterstitial(activity as MainActivity)
				(callback as (Boolean) -> Unit)(false)
			}
		}
	}

	override fun onAdImpression() = when (kind) {
		1 -> Unit
		else -> super.onAdImpression()
	}

	override fun onAdShowedFullScreenContent() = when (kind) {
		0 -> Unit
		else -> Unit
	}

	override fun onAdDismissedFullScreenContent() = when (kind) {
		0 -> {
			AdsConfig.appOpenAd = null
			AdsConfig.isShowingAppOpen = false
			AppOpenLoader.loadAppOpenAd(activity)
		}
		else -> {
			InterstitialManager.interstitialAd = null
			InterstitialManager.loadInterstitial(activity as MainActivity)
			(callback as (Boolean) -> Unit)(true)
		}
	}

	private fun clearFirst() {}

	private fun clearSecond() {}

	private fun clearThird() {}

}
