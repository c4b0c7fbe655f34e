/*
 * Delegates to MainActivity.loadServers, with the same body as refreshOnResume.
 */
package app.vpn.jobs

import com.ralratia.vpn.ui.MainActivity

internal fun refreshOnStart(activity: MainActivity) {
    MainActivity.Companion.loadServers(activity)
}
