/*
 * Sets up process-wide state at startup: it stores the application context, gives secondary
 * processes their own WebView data directory suffix, reads consent and may preload an app-open ad,
 * starts ad initialization on an IO coroutine, tracks a version flag and initializes MMKV. It
 * registers itself for activity callbacks and as a process lifecycle observer. onActivityStarted
 * keeps currentActivity updated, and onMoveToForeground uses it when the process returns to the
 * foreground. AdsConfig holds the shared ad state, and its isShowingAppOpen flag both blocks a
 * second show and freezes currentActivity while an ad is up.
 */
package com.ralratia.vpn

import app.ads.AdsConfig
import app.ads.AdsInitCoroutine
import app.ads.AppOpenLoader
import app.ads.FullScreenAdCallback
import app.vpn.V2RayBridge

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.webkit.WebView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import com.google.android.ump.UserMessagingPlatform
import com.tencent.mmkv.MMKV

import java.util.Date

class AngApplication : Application(), Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Only onActivityStarted writes this and only onMoveToForeground reads it; while it is null no
     * ad is shown or loaded.
     */
    var currentActivity: Activity? = null

    /**
     * 附加基础上下文。
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext so secondary dex files are available before onCreate touches
        // their classes.
        MultiDex.install(this)
    }

    companion object {
        var sessionToken: String? = null
        /**
         * Assigned at the start of onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
        private set

        /** 检测版本是否已更新 */
        var versionChanged: Boolean = false
    }

    /**
     * 先于原生组件被创建
     */
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext

        // Each extra process needs its own WebView data directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The main process is named after the package, so only secondary processes get a
            // suffix.
            if (packageName != getProcessName()) {
                WebView.setDataDirectorySuffix(getProcessName())
            }
        }
        // Set up the consent information instance.
        val consentInformation = UserMessagingPlatform.getConsentInformation(this)
        AdsConfig.consentInformation = consentInformation
        // Preloads at launch only when the stored consent state already allows ad requests.
        if (consentInformation.canRequestAds()) {
            AppOpenLoader.loadAppOpenAd(this)
        }

        registerActivityLifecycleCallbacks(this);
        // The activity callbacks supply currentActivity, and the process observer delivers
        // ON_START to onMoveToForeground; both are needed for a foreground ad.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this);

        // The scope is not stored or cancelled, so initialization runs off the main thread
        // independently of any activity.
        CoroutineScope(Dispatchers.IO).launch { AdsInitCoroutine(this@AngApplication, this@AngApplication).initialize() }

        val prefs = util.PrefUtils.defaultPrefs(this)
        // A stored value of 0 or 5 sets the flag and writes 6, so the next launch reads 6 and
        // clears it.
        versionChanged = prefs.getInt("pref_last_version", 0) != 6
        if (versionChanged) {
            prefs.edit().putInt("pref_last_version", 6).apply()
        }

        MMKV.initialize(this)
    }

    /**
     * Shows the app open ad when the app comes to the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        val activity = currentActivity ?: return

        val bridge = V2RayBridge()
        if (AdsConfig.isShowingAppOpen) {
            return
        }
        // An ad counts as available only within four hours of loading
        if (AdsConfig.appOpenAd == null || Date().time - AdsConfig.appOpenLoadTime >= 14400000L) {
            AppOpenLoader.loadAppOpenAd(activity)
            return
        }
        AdsConfig.appOpenAd?.setFullScreenContentCallback(
            FullScreenAdCallback(bridge, activity)
        )
        // Set before show so the ad's own activity start does not replace currentActivity or
        // trigger another show.
        AdsConfig.isShowingAppOpen = true
        AdsConfig.appOpenAd?.show(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        if (!AdsConfig.isShowingAppOpen) {
            currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
