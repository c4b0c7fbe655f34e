package ads

import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError

/**
 * A failed consent update only reads the error; ads stay off until consent allows them.
 */
class ConsentErrorListener(private val kind: Int) : ConsentInformation.OnConsentInfoUpdateFailureListener {
    override fun onConsentInfoUpdateFailure(formError: FormError) {
        // Only the error code and message are read; nothing here loads or shows ads.
        String.format("%s: %s", formError.errorCode, formError.message)
    }
}
