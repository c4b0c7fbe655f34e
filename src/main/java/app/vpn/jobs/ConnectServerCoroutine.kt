package app.vpn.jobs

import com.ralratia.vpn.dto.ServerConfig
import com.ralratia.vpn.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.connectServer(
    config: ServerConfig,
    completion: (Any?) -> Unit
) {
    val activity = this
    val context = activity.currentActivity
    // Server selection runs on the caller's dispatcher. Only the completion step switches to the
    // main thread.
    activity.selectBestServer(context, config)
    // Finish on the main thread
    withContext(Dispatchers.Main) {
        connectBlock(activity, completion)
    }
}
