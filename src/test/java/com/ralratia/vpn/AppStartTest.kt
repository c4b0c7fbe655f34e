package com.ralratia.vpn

import android.content.DialogInterface
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import app.ads.AdsConfig
import app.ads.InterstitialManager
import app.ads.SettingsStore
import app.vpn.jobs.FunctionCallback
import app.vpn.jobs.UpdateInfoListener
import app.vpn.jobs.copyAssets
import com.google.android.gms.ads.AdView
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.JsonArray
import com.ralratia.vpn.ui.MainActivity
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import util.AppUtils
import util.MmkvManager
import util.PrefUtils
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The getter is read on every use, so each test gets the Application that Robolectric created
     * for it.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AngApplication

    private fun launchWith(data: File = apiserver.ApiServer.DEFAULT_DATA, body: (MainActivity) -> Unit) =
        AppTestSupport.launchWith(app, data, body)

    /**
     * Sends a consent update request with null arguments and an empty success listener.
     */
    private fun allowAds() = UserMessagingPlatform.getConsentInformation(app)
        .requestConsentInfoUpdate(null, null, {}, null)

    @Test
    fun startKeepsTheSessionAndAdUnitsAndFlagsANewVersionOnce() {
        AppTestSupport.waitUntil("the session token") { AngApplication.sessionToken != null }
        val session = AngApplication.sessionToken
        assertTrue(AngApplication.versionChanged)
        assertNotNull(MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE))
        runBlocking { SettingsStore.saveSetting(app, "banner", "stored-banner") }
        allowAds()
        // the second start, with consent given
        AngApplication.sessionToken = null
        AdsConfig.appOpenAd = null
        app.onCreate()
        AppTestSupport.waitUntil("the session token") { AngApplication.sessionToken != null }
        assertEquals(session, AngApplication.sessionToken)
        assertFalse(AngApplication.versionChanged)
        AppTestSupport.waitUntil("the stored ad unit") { AdsConfig.bannerAdUnitId == "stored-banner" }
        AppTestSupport.waitUntil("the app-open ad") { AdsConfig.appOpenAd != null }
    }

    @Test
    fun foregroundShowsAFreshAppOpenAdAndOtherwiseAsksForOne() {
        // Runs ProcessLifecycleOwner's initializer so that process-wide foreground and background
        // events reach the app.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        allowAds()
        AdsConfig.consentInformation = UserMessagingPlatform.getConsentInformation(app)
        val api = AppTestSupport.start()
        try {
            val controller = AppTestSupport.launch(app)
            // none loaded: foregrounding asked for one
            AppTestSupport.waitUntil("an app-open ad") { AdsConfig.appOpenAd != null }
            val fresh = AdsConfig.appOpenAd!!
            // Going to the background means pausing and stopping, then idling the main looper for
            // 1 s. That is long enough for ProcessLifecycleOwner's delayed stop event to fire.
            val background = { controller.pause().stop(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
            background()
            controller.restart().resume()
            // A shown ad has a fullScreenContentCallback set, and that is how the test tells a
            // shown ad from one that was not shown.
            assertNotNull("shown", fresh.fullScreenContentCallback)
            AppTestSupport.waitUntil("the next ad") { AdsConfig.appOpenAd != null }
            val stale = AdsConfig.appOpenAd!!
            // Moving the load time back 14,400,000 ms (4 × 3600 × 1000) puts the ad at the 4-hour
            // expiry. On return to the foreground it must not be shown, and a new ad must replace
            // it.
            AdsConfig.appOpenLoadTime -= 4 * 3600 * 1000L
            background()
            controller.restart().resume()
            assertNull("not shown", stale.fullScreenContentCallback)
            AppTestSupport.waitUntil("a new ad") { AdsConfig.appOpenAd !== stale }
            assertFalse(AdsConfig.isShowingAppOpen)
        } finally {
            api.stop()
        }
    }

    @Test
    fun consentLeadsToLoadedAdsAndABanner() = launchWith { activity ->
        AppTestSupport.waitUntil("the ads") {
            InterstitialManager.interstitialAd != null && AdsConfig.appOpenAd != null &&
                (activity.mainBinding.adView.getChildAt(0) as? AdView)?.childCount == 1
        }
    }

    @Test
    fun privacyOptionsFailureShowsItsDialog() = launchWith { activity ->
        activity.mainBinding.navView.menu.performIdentifierAction(R.id.server_access, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Privacy Settings", shadowOf(dialog).title.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun requiredUpdateShowsTheUpdateDialogAndSkipsThePerAppList() =
        launchWith(AppTestSupport.apiData { it.getAsJsonObject("version").addProperty("version", 7) }) { activity ->
            AppTestSupport.waitUntil("the update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Update" }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("https://vpn-api.example/vpn/static/download.html", shadowOf(app).nextStartedActivity.dataString)
            assertFalse(PrefUtils.defaultPrefs(app).contains("pref_per_app_proxy_set"))
        }

    @Test
    fun versionReplySavesThePerAppListAdUnitsAndAdMode() =
        // no servers reply, so the server save does not clear the settings store under the test
        launchWith(AppTestSupport.apiData { it.remove("servers"); it.getAsJsonObject("version").getAsJsonObject("admob").addProperty("show", "after") }) { activity ->
            val apps = setOf("com.android.chrome", "org.mozilla.firefox")
            AppTestSupport.waitUntil("the per-app list") { PrefUtils.defaultPrefs(app).getStringSet("pref_per_app_proxy_set", null) == apps }
            assertTrue(PrefUtils.defaultPrefs(app).getBoolean("pref_bypass_apps", false))
            assertEquals(apps, MmkvManager.settingsStorage!!.decodeStringSet("pref_per_app_proxy_set"))
            AppTestSupport.waitUntil("the ad mode") { activity.adShow == "after" }
            assertEquals("after", runBlocking { SettingsStore.readSetting(app, "adshow") })
            assertEquals("banner-unit", AdsConfig.bannerAdUnitId)
            AppTestSupport.waitUntil("the banner") { (activity.mainBinding.adView.getChildAt(0) as? AdView)?.adUnitId == "banner-unit" }
        }

    @Test
    fun notificationPermissionIsRequested() = launchWith { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        // Exactly one permission is requested at launch.
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), request.requestedPermissions.toList())
    }

    @Test
    fun availableImmediateUpdateStartsItsFlow() = launchWith { activity ->
        val manager = FakeAppUpdateManager(activity)
        manager.setUpdateAvailable(7, AppUpdateType.IMMEDIATE)
        manager.appUpdateInfo.addOnSuccessListener(FunctionCallback(UpdateInfoListener(activity, manager) as (Any?) -> Unit, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(manager.isImmediateFlowVisible)
        assertFalse(activity.isActive)
    }

    @Test
    fun activityContextUsesTheStoredLocale() {
        // A stored "fa" must show up as the first locale of the launched activity's resources.
        PrefUtils.defaultPrefs(app).edit().putString("pref_language", "fa").commit()
        launchWith { activity -> assertEquals("fa", activity.resources.configuration.locales[0].language) }
    }

    @Test
    fun geoFilesAreCopiedOnce() = launchWith { activity ->
        val geoip = File(AppUtils.userAssetPath(activity), "geoip.dat")
        AppTestSupport.waitUntil("the geo files") { geoip.exists() && File(geoip.parentFile, "geosite.dat").exists() }
        // After the first copy, geoip.dat is rewritten. Running copyAssets again must leave
        // "updated" in place, so files that already exist are not copied over.
        geoip.writeText("updated")
        runBlocking { copyAssets(activity, geoip.parent) }
        assertEquals("updated", geoip.readText())
    }
}
