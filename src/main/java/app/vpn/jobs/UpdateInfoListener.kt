/*
 * Receives Play Core AppUpdateInfo and starts an IMMEDIATE in-app update, but only when one is
 * available and that type is allowed. It clears activity.isActive first, which makes
 * handleVersionResult skip its own update dialog. The flow's result is delivered through
 * activity.settingsLauncher. If starting the flow throws, the error is printed and isActive stays
 * false.
 */
package app.vpn.jobs

import com.ralratia.vpn.ui.MainActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class UpdateInfoListener(
    private val activity: MainActivity,
    private val updateManager: AppUpdateManager
) : (AppUpdateInfo) -> Unit {

    override fun invoke(info: AppUpdateInfo) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    activity.isActive = false
                    updateManager.startUpdateFlowForResult(
                        info,
                        activity.settingsLauncher,
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                    )

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }
}
