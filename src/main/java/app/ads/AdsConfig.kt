package app.ads

import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.ump.ConsentInformation
import java.util.concurrent.atomic.AtomicBoolean

object AdsConfig { // AdMob configuration singleton

	// prevents repeated initialize calls
	private val initialized = AtomicBoolean(false)

	// ======================== ad units ========================
	var appOpenAdUnitId = ""
	/**
	 * These defaults stay until AdsInitCoroutine reads the ids from SettingsStore.
	 */
	var interstitialAdUnitId = ""
	var bannerAdUnitId = "ca"

	// ======================== cached ad objects ========================
	var appOpenAd: AppOpenAd? = null // cached app-open
	var isLoadingAppOpen = false // in-flight guard
	var appOpenLoadTime = 0L // start of the 4-hour expiry window

	// ======================== show-state guards ========================
	var isShowingAppOpen = false // full-screen in-progress

	/**
	 * Must be set before any loader runs, since every loader dereferences it with !!.
	 */
	var consentInformation: ConsentInformation? = null

	fun initializeAds(context: Context) {
		if (initialized.get()) return
		initialized.set(true)
		// AdapterStatusLogger receives the per-adapter status once initialization finishes.
		MobileAds.initialize(context, AdapterStatusLogger())
	}
}
