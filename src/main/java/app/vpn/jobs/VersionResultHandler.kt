/*
 * Acts on a parsed version reply. If an update is flagged and the activity is active, it shows a
 * non-cancelable update dialog and stops there. Otherwise it writes the reply's app list as a
 * per-app bypass set into both shared preferences and the MMKV store. Finally it sets the ad unit
 * ids and loads interstitial, banner and app-open ads. The two later stages have separate catches,
 * so a failure in the app-list stage does not block ad loading.
 */
package app.vpn.jobs

import android.app.AlertDialog
import com.ralratia.vpn.api.dto.VersionRes
import com.ralratia.vpn.ui.MainActivity
import app.ads.AdsConfig
import app.ads.AppOpenLoader
import app.ads.BannerLoader
import app.ads.InterstitialManager
import com.tencent.mmkv.MMKV
import util.PrefUtils

internal fun handleVersionResult(res: VersionRes, activity: MainActivity) {
    // update is nullable, and only true counts; isActive being false, as set by
    // UpdateInfoListener, suppresses the dialog.
    if ((res.update == true) && activity.isActive) {
        val builder = AlertDialog.Builder(activity.currentActivity)
        builder.setMessage(res.message).setTitle("Update")
            .setPositiveButton("Update", UpdateDialogListener(res, activity))
            .setCancelable(false)
        val dialog: AlertDialog = builder.create()
        dialog.show()
        // Returning here skips both the app-list and the ad stages while the dialog is showing.
        return
    }
    try {
        val notun = res.notun

        // A null list leaves the existing per-app settings untouched.
        notun?.let { apps ->

            val prefs = PrefUtils.defaultPrefs(activity.currentActivity)
            // Each key is written with its own edit, and the same three values are mirrored into
            // MMKV below.
            prefs.edit().putBoolean("pref_bypass_apps", true).apply()
            prefs.edit().putBoolean("pref_per_app_proxy", true).apply()
            prefs.edit().putStringSet("pref_per_app_proxy_set",
                apps.toSet()).apply()
            (activity.settingsStore.value as MMKV?)?.encode("pref_bypass_apps", true)
            (activity.settingsStore.value as MMKV?)?.encode("pref_per_app_proxy", true)
            (activity.settingsStore.value as MMKV?)?.encode("pref_per_app_proxy_set", apps.toSet())
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }

    try {
           // A missing admob section yields the literal id "null" for each unit.
           AdsConfig.appOpenAdUnitId = res.admob?.appopen.toString()
           AdsConfig.interstitialAdUnitId = res.admob?.interstitial.toString()
           AdsConfig.bannerAdUnitId = res.admob?.banner.toString()
        InterstitialManager.loadInterstitial(activity.currentActivity)
        BannerLoader.loadBanner(activity.currentActivity, activity.mainBinding.adView)
        AppOpenLoader.loadAppOpenAd(activity.currentActivity)

    } catch (e: Throwable) {
        e.printStackTrace()

    }

}
