/*
 * Calls activity.runAdsInit on the main thread from a coroutine, passing the shared started flag
 * and timeout callback.
 */
package app.vpn.jobs

import com.ralratia.vpn.ui.MainActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectTimeoutJob(activity: MainActivity, started: AtomicBoolean, onTimeout: () -> Any?) {
  withContext(Dispatchers.Main) { activity.runAdsInit(started, onTimeout) }
}
