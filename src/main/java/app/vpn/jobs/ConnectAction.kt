package app.vpn.jobs

import com.ralratia.vpn.ui.MainActivity
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Wraps a connection request; only in timeout mode does it arm a scheduled handler and a coroutine
 * check before completion.
 */
internal class ConnectAction(
  private val timeoutMode: Boolean,
  private val activity: MainActivity,
  private val started: AtomicBoolean,
) : (() -> Any?) -> Unit {
  override fun invoke(done: () -> Any?) {
    if (timeoutMode) {
      // Give the connection 20 seconds before the timeout handler runs
      Executors.newSingleThreadScheduledExecutor().apply {
        schedule(ShowAdOnce(started, activity, done), 20L, TimeUnit.SECONDS)
        // The delayed task still runs after shutdown; its thread then ends.
        shutdown()
      }
      // Runs alongside the scheduled task; both share started, so whichever acts first can mark
      // the attempt.
      CoroutineScope(Dispatchers.IO).launch {
        connectTimeoutJob(activity, started, done)
      }
    } else {
      // Without timeout mode the continuation runs at once, with no delay.
      done()
    }
  }
}
