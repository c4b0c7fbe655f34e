package app.ads

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

/**
 * Keeps the loaded app-open ad with its load time, which starts the 4-hour expiry window.
 */
class AppOpenLoadCallback : AppOpenAd.AppOpenAdLoadCallback() {
	override fun onAdLoaded(ad: AppOpenAd) {
		AdsConfig.appOpenAd = ad
		AdsConfig.isLoadingAppOpen = false
		// The load time is kept in epoch milliseconds; an ad loaded more than four hours before
		// counts as stale.
		AdsConfig.appOpenLoadTime = Date().time
	}

	override fun onAdFailedToLoad(error: LoadAdError) {
		// The flag is cleared on failure as well, so a load that fails does not keep it set.
		AdsConfig.isLoadingAppOpen = false
	}
}
