package app.vpn.jobs

import app.ads.InterstitialManager
import com.ralratia.vpn.ui.MainActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows the interstitial after connecting, then runs done; the loaded ad and the 20 s timer share
 * started, so only the first of them acts.
 */
internal class ShowAdOnce(
    private val started: AtomicBoolean,
    private val activity: MainActivity,
    private val done: () -> Any?
) : Runnable, () -> Unit {
    override fun run() = invoke()

    override fun invoke() {
        // getAndSet checks and claims in one step, so the ad and the timer can never both go on.
        if (started.getAndSet(true)) return
        // invoke may be called from any thread, so showing the ad is posted to the UI thread.
        activity.runOnUiThread { InterstitialManager.showInterstitial(activity) { done() } }
    }
}
