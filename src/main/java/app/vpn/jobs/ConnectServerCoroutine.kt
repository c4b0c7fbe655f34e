package app.vpn.jobs

import app.service.VpnHolder
import com.ralratia.vpn.dto.ServerConfig
import com.ralratia.vpn.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.connectServer(
    config: ServerConfig,
    completion: ((() -> Any?) -> Any?)?
) {
    val activity = this
    val context = activity.currentActivity
    // Server selection runs on the caller's dispatcher. Only the completion step switches to the
    // main thread.
    MainActivity.selectBestServer(activity, context, config)
    // Finish on the main thread
    withContext(Dispatchers.Main) {
        connectBlock(activity, completion)
    }
}

/**
 * Starts the VPN service for the stored server, then hands the reset to onConnect or runs it.
 */
internal fun connectBlock(activity: MainActivity, onConnect: ((() -> Any?) -> Any?)?) = activity.run {
    // A failed start is only logged. onConnect or the reset below still runs.
    try {
        VpnHolder.startVpnService(currentActivity)
    } catch (e: Throwable) {
        e.printStackTrace()
    }

    if (onConnect != null) {
        onConnect(MainLambda(this, 2))
    } else {
        resetConnectionState()
    }
}
