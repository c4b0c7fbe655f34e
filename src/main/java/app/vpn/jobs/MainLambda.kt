/*
 * Zero-argument callback whose key picks what it returns or does. Key 0 builds a ServerListAdapter
 * for the activity. Keys 1 and 2 both reset the connection state. Any other key starts loading the
 * interstitial, banner and app-open ads. connectBlock passes key 2 as the reset hook it hands to
 * its onConnect callback.
 */
package app.vpn.jobs

import app.ads.AppOpenLoader
import app.ads.BannerLoader
import app.ads.InterstitialManager
import com.ralratia.vpn.ui.MainActivity

class MainLambda(
    private val activity: MainActivity,
    private val key: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (key) {
            0 -> {
                return ServerListAdapter(activity)
            }

            1 -> {
                activity.resetConnectionState()
                return Unit
            }

            2 -> {
                activity.resetConnectionState()
                return Unit
            }

            else -> {
                // Load the interstitial, banner and app-open ads
                val ctx = activity.currentActivity
                InterstitialManager.loadInterstitial(ctx)

                val adView = activity.mainBinding!!.adView
                BannerLoader.loadBanner(activity, adView)
                AppOpenLoader.loadAppOpenAd(activity.currentActivity)
                return Unit
            }
        }
    }
}
