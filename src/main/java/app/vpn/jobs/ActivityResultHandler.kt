/*
 * Routes an activity result by key: key 0 starts the connection only after an OK result, and any
 * other key sets isActive back to true unless the result was OK.
 */
package app.vpn.jobs

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.ralratia.vpn.ui.MainActivity

class ActivityResultHandler(
    private val activity: MainActivity,
    private val key: Int
) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        when (key) {
            0 -> {
                if (result.resultCode == Activity.RESULT_OK) {
                    activity.toggleConnection(true)
                }
            }

            else -> {
                // Cancelled or failed results land here, while an OK result leaves isActive
                // unchanged.
                if (result.resultCode != Activity.RESULT_OK) {
                    activity.isActive = true
                }
            }
        }
    }
}
