package app.ads

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

object AppOpenLoader {
	fun loadAppOpenAd(context: Context) {
		// Nothing is requested until consent allows it, and the caller gets no signal of the skip.
		if (!AdsConfig.consentInformation!!.canRequestAds()) return
		// skip while a load is running or a cached ad is younger than 4 hours
		if (AdsConfig.isLoadingAppOpen || AdsConfig.appOpenAd != null && Date().time - AdsConfig.appOpenLoadTime < 14_400_000L) return
		// Set before load so a second call during the request returns early.
		AdsConfig.isLoadingAppOpen = true
		val request = AdRequest.Builder().build()
		AppOpenAd.load(
			context,
			AdsConfig.appOpenAdUnitId,
			request,
			AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
			AppOpenLoadCallback(),
		)
	}
}
