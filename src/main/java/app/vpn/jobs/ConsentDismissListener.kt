/*
 * Listens for the consent form closing and, only when the form reports an error, shows an alert on
 * the activity's current context with an Ok button handled by DismissClickListener. A clean
 * dismissal does nothing.
 */
package app.vpn.jobs

import android.app.AlertDialog
import com.ralratia.vpn.ui.MainActivity
import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError

class ConsentDismissListener(
    private val activity: MainActivity
) : ConsentForm.OnConsentFormDismissedListener {
    override fun onConsentFormDismissed(formError: FormError?) {
        // Report a failed consent form to the user
        if (formError != null) {
            val ctx = activity.currentActivity
            val builder = AlertDialog.Builder(ctx)
            builder.setMessage("Failed to load privacy settings")
            builder.setTitle("Privacy Settings")
            val okListener = DismissClickListener()
            builder.setPositiveButton("Ok", okListener)
            // Cancellable, so the back key also closes the alert.
            builder.setCancelable(true)
            val dialog = builder.create()
            dialog.show()
        }
    }
}
