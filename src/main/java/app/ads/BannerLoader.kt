package app.ads

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Adds an [AdView] to a parent [LinearLayout] only when the user has granted
 * consent to request ads.
 */
object BannerLoader {

	fun loadBanner(activity: Activity, adContainer: LinearLayout) {
		if (!AdsConfig.consentInformation!!.canRequestAds()) return
		val adView = AdView(activity).apply {
			adSize = AdSize.BANNER
			adUnitId = AdsConfig.bannerAdUnitId
			// The view fills the container both ways, but the ad keeps the fixed AdSize.BANNER
			// size.
			layoutParams = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
		}
		adContainer.apply {
			// Clearing first keeps at most one banner in the container across repeated calls.
			removeAllViews()
			addView(adView)
		}
		val adRequest = AdRequest.Builder().build()
		adView.loadAd(adRequest)
	}
}
