/*
 * Restores startup state from the settings store: a session token, the three ad unit ids, then
 * setup of the native library's files. Each step has its own try, so a failure skips only that
 * step.
 */
package app.ads

import app.vpn.V2RayBridge
import com.ralratia.vpn.AngApplication
import go.Seq
import libv2ray.Libv2ray
import java.util.UUID

class AdsInitCoroutine(
	private val context: AngApplication,
	private val application: AngApplication
) {

	suspend fun initialize() {

		// reuse the stored session token or create and store a new one
		try {
			val sessionToken = SettingsStore.readSetting(context, "sessionToken") as String?
			if (sessionToken != null) {
				AngApplication.sessionToken = sessionToken
			} else {
				AngApplication.sessionToken = UUID.randomUUID().toString()
				SettingsStore.saveSetting(context, "sessionToken", AngApplication.sessionToken!!)
			}
		} catch (e: Throwable) {
		}

		try {
			AdsConfig.apply {
				// A never-saved key makes this cast throw, which skips the later assignments in
				// this block and leaves those ids at their earlier values.
				appOpenAdUnitId = SettingsStore.readSetting(context, "appopen") as String
				interstitialAdUnitId = SettingsStore.readSetting(context, "interstitial") as String
				bannerAdUnitId = SettingsStore.readSetting(context, "banner") as String
			}
		} catch (e: Throwable) {
		}

		try {
			Seq.setContext(context)
			val apkPath = context.packageManager.let { pm ->
				try { pm.getApplicationInfo(context.packageName, 0)!!.publicSourceDir } catch (e: Throwable) { null }
			}
			Libv2ray.initFiles(apkPath, application.filesDir.absolutePath, V2RayBridge())
		} catch (e: Throwable) {
		}
	}
}
