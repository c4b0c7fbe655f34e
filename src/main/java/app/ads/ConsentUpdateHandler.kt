package app.ads

import android.app.Activity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

/**
 * Shows the consent form when one is required; activity and loadAd are cast to what that needs.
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
