package app.vpn.jobs

import com.ralratia.vpn.ui.MainActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions

/**
 * Takes the update check result and starts an immediate update only when one is available and
 * allowed.
 */
class UpdateInfoListener(
    private val activity: MainActivity,
    private val updateManager: AppUpdateManager
) : (AppUpdateInfo) -> Unit {

    override fun invoke(info: AppUpdateInfo) {
        // 2: update available, 1: immediate update type
        if (info.updateAvailability() == 2) {
            if (info.isUpdateTypeAllowed(1)) {
                try {
                    // Cleared first so the version dialog is not shown over the update flow.
                    activity.isActive = false
                    updateManager.startUpdateFlowForResult(
                        info,
                        activity.settingsLauncher,
                        AppUpdateOptions.newBuilder(1).build()
                    )

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }
}
