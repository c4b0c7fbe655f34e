/*
 * Starts loading an interstitial ad for the activity's current context from a coroutine, or skips
 * straight to the completion path when consent does not allow ad requests. Both paths share one
 * ShowAdOnce built from alreadyRun and onComplete, and the load outcome reaches it through
 * InterstitialLoadCallback.
 */
package app.vpn.jobs

import app.ads.AdsConfig
import app.ads.InterstitialLoadCallback
import com.ralratia.vpn.ui.MainActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.concurrent.atomic.AtomicBoolean

suspend fun MainActivity.runAdsInit(
    alreadyRun: AtomicBoolean,
    onComplete: () -> Any?
) {
    val activity = this
    val context = activity.currentActivity
    val fallback = ShowAdOnce(alreadyRun, activity, onComplete)

    // Without consent no ad is requested and the fallback runs at once
    val consentInfo = AdsConfig.consentInformation
    // consentInformation must already be set before this runs, because the !! throws otherwise.
    if (!consentInfo!!.canRequestAds()) {
        fallback.invoke()
        return
    }
    val adRequest = AdRequest.Builder().build()
    val adUnitId = AdsConfig.interstitialAdUnitId

    InterstitialAd.load(context, adUnitId, adRequest, InterstitialLoadCallback(fallback))
}
