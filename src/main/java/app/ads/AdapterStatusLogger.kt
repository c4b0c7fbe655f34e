/*
 * Receives the ad SDK's initialization result and walks every adapter entry, formatting its name,
 * description and latency.
 */
package app.ads

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class AdapterStatusLogger : OnInitializationCompleteListener {

	override fun onInitializationComplete(initializationStatus: InitializationStatus) {
		val statusMap = initializationStatus.adapterStatusMap
		for (adapterClass in statusMap.keys) {
			// The non-null assertion below assumes each key in the map has a status.
			val status = statusMap[adapterClass]
			String.format(
				"Adapter name: %s, Description: %s, Latency: %d",
				adapterClass,
				status!!.description,
				status.latency
			)
		}
	}
}
