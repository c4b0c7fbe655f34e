package screen

import android.app.AlertDialog
import app.vpn.jobs.DismissClickListener
import com.ralratia.vpn.dto.LinkConfigStatus
import com.ralratia.vpn.ui.MainActivity
import kotlinx.coroutines.CoroutineScope

// The main-thread steps of MainActivity.loadServers.

/**
 * The API refused the request: its message is shown and nothing else changes.
 */
class StatusMessageCoroutine(
    private val activity: MainActivity,
    private val status: LinkConfigStatus
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The dialog is built on activity.currentActivity, the window it attaches to.
        val builder = AlertDialog.Builder(activity.currentActivity)
        builder.setMessage(status.message)
        builder.setTitle("Servers")
        // Ok only closes the dialog; since it is cancelable, back closes it too.
        builder.setPositiveButton("Ok", DismissClickListener())
        builder.setCancelable(true)
        builder.create().show()
    }
}

/**
 * The API accepted the request: nothing is shown for that alone.
 */
class StatusOkCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

/**
 * A reply arrived: every row is redrawn.
 */
class ServersFetchedCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // -1 asks for every row to be redrawn.
        activity.getViewModel().stateAction.value = -1
    }
}

/**
 * The fetch ended, with or without servers: the list or "No server found" is shown.
 */
class FetchFinishedCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The number of cached servers; 0 brings up the "No server found" view.
        activity.getViewModel().updateListAction.value = activity.getViewModel().serversCache.size
    }
}
