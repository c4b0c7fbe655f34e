/*
 * Handles the Yes button of the disconnect dialog. It sends message code 4 with the service action
 * through MessageUtil, then shows an interstitial whose result is ignored.
 */
package app.vpn.jobs

import android.content.DialogInterface
import app.ads.InterstitialManager
import com.ralratia.vpn.ui.MainActivity
import messaging.MessageUtil

class StopServiceClickListener(
    private val activity: MainActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        MessageUtil.sendMessage(activity, "com.ralratia.vpn.action.service", 4, "")
        InterstitialManager.showInterstitial(activity.currentActivity, IgnoreResultCallback)
    }
}
