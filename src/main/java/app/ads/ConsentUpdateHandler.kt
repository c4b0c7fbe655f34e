package app.ads

import android.app.Activity
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

/**
 * kind picks the Uploader helper that execute runs; activity and loadAd are cast to what that path
 * expects.
 */
class ConsentUpdateHandler(
	private val kind: Int,
	private val activity: Any,
	private val loadAd: Any) : ConsentInformation.OnConsentInfoUpdateSuccessListener, SynchronizationGuard.CriticalSection<Any?> {

	override fun execute(): Any? = when (kind) {
		1 -> Uploader.e(activity as Uploader, loadAd as Iterable<*>)
		else -> Uploader.h(activity as Uploader, loadAd as HashMap<*, *>)
	}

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
