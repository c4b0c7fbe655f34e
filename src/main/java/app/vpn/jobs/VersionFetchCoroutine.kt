/*
 * Posts a version request containing the session token through Libv2ray.req and parses the JSON
 * reply as VersionRes. It then hands the reply to handleVersionResult on the main thread and saves
 * the ad settings the reply carries. Any failure, including a null session token, is printed and
 * skips every later step.
 */
package app.vpn.jobs

import com.ralratia.vpn.AngApplication
import com.ralratia.vpn.api.dto.Data
import com.ralratia.vpn.api.dto.VersionReq
import com.ralratia.vpn.api.dto.VersionRes
import com.ralratia.vpn.ui.MainActivity
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import libv2ray.Libv2ray
import app.ads.SettingsStore

internal suspend fun fetchVersion(activity: MainActivity) {
    try {
        val json = Libv2ray.req(
            "https://vpn-api.example/vpn/v1/go",
            Gson().toJson(VersionReq(data = Data(AngApplication.sessionToken!!, 6)))
        )
        val res = Gson().fromJson(json, VersionRes::class.java)

        // Launched without waiting, so the settings below may be saved before or after the handler
        // runs.
        CoroutineScope(Dispatchers.Main).launch {
            handleVersionResult(res, activity)

        }

        // adShow is overwritten only when the reply carries a show value.
        val str = res.admob?.show
        if (str != null) {
            SettingsStore.saveSetting(activity.currentActivity, "adshow", str)
            activity.adShow = str
        }
        // A null admob or null field is stored as the literal text "null", not as an absent
        // setting.
        SettingsStore.saveSetting(activity.currentActivity, "appopen", res.admob?.appopen.toString())
        SettingsStore.saveSetting(activity.currentActivity, "interstitial", res.admob?.interstitial.toString())
        SettingsStore.saveSetting(activity.currentActivity, "banner", res.admob?.banner.toString())


    }

    catch (e: Throwable)

    {
        println(e)

    }
}
