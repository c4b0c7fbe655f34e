package permission

import com.ralratia.vpn.ui.MainActivity
import io.reactivex.rxjava3.functions.Consumer

/**
 * Receives the outcome of a runtime permission request; a refused notification permission only
 * hides the service's notification, so nothing else follows from it.
 */
class PermissionResultConsumer(
    private val activity: MainActivity,
    private val requestCode: Int
) : Consumer<Boolean> {
    /**
     * The result is taken as given, and nothing follows for either value.
     */
    override fun accept(granted: Boolean) {}
}
