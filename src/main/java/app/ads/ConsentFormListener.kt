package app.ads

import android.app.Activity
import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError

/** With @param loadAd the ads will be initialized if the consent is sufficient. */
class ConsentFormListener(
	private val activity: Activity,
	private val loadAd: () -> Unit) : ConsentForm.OnConsentFormDismissedListener {

	override fun onConsentFormDismissed(formError: FormError?) {
		formError?.let {
			String.format(
				"%s: %s", it.errorCode, it.message
			)
		}
		// Runs even after a form error; ads are set up and loaded only if consent now permits
		// requests.
		if (!AdsConfig.consentInformation!!.canRequestAds()) return
		AdsConfig.initializeAds(activity)
		loadAd()
	}
}
