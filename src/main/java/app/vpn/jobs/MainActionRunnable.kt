/*
 * Runnable that performs one of three UI actions chosen by key. Key 0 enables the connect and
 * disconnect buttons. Key 1 disables both buttons, clears pendingReconnectFlag and schedules an
 * overlay redraw. Any other key waits 300 ms on an RxJava 1 timer, then runs MainUiUpdater on the
 * main thread.
 */
package app.vpn.jobs

import com.ralratia.vpn.ui.MainActivity
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class MainActionRunnable(
    private val activity: MainActivity,
    private val key: Int
) : Runnable {
    override fun run() {
        when (key) {
            0 -> {
                activity.mainBinding!!.disconnectButton.isEnabled = true
                activity.mainBinding!!.connectButton.isEnabled = true
            }

            1 -> {
                val overlayView = activity.mainBinding!!.overlay
                overlayView.postDelayed({ overlayView.invalidate() }, 150L)
                // The flag is cleared together with disabling both buttons, and key 0 is what
                // enables them again.
                activity.pendingReconnectFlag.set(false)
                activity.mainBinding!!.disconnectButton.isEnabled = false
                activity.mainBinding!!.connectButton.isEnabled = false
            }

            else -> {
                // Update the UI on the main thread after a short delay
                Observable.timer(300L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(FunctionCallback(MainUiUpdater(activity, 0), 1))
            }
        }
    }
}
