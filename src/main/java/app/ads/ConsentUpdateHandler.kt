package app.ads

import android.app.Activity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

/**
 * kind picks the Uploader helper that execute runs; activity and loadAd are cast to what that path
 * expects.
 */
class ConsentUpdateHandler(
	private val kind: Int,
	private val activity: Any,
	private val loadAd: Any) : ConsentInformation.OnConsentInfoUpdateSuccessListener {

	/**
	 * Here activity must be an Activity and loadAd a no-argument function, or the casts throw.
	 */
	override fun onConsentInfoUpdateSuccess() {
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(
			activity as Activity,
			ConsentFormListener(activity, loadAd as () -> Unit)
		)
	}
}
