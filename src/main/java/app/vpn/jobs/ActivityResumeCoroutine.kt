/*
 * Reloads servers for the given activity by delegating to MainActivity.loadServers.
 */
package app.vpn.jobs

import com.ralratia.vpn.ui.MainActivity

internal fun refreshOnResume(activity: MainActivity) {
    MainActivity.Companion.loadServers(activity)
}
