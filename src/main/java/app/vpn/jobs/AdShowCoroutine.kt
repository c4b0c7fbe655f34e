/*
 * Loads servers, then copies the stored "adshow" setting into activity.adShow.
 */
package app.vpn.jobs

import com.ralratia.vpn.ui.MainActivity
import app.ads.SettingsStore

internal suspend fun showAdSetting(activity: MainActivity) {
    MainActivity.loadServers(activity)

    try {
        val valueOrNull = SettingsStore.readSetting(activity.currentActivity, "adshow");
        // Both the !! and the String cast throw on a null or non-String value, and the catch
        // leaves adShow unchanged.
        activity.adShow = valueOrNull!! as String

    } catch (e: Throwable) {
        // a missing or unreadable setting is ignored
    }

}
