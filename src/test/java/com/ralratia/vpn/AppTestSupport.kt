package com.ralratia.vpn

import android.app.Application
import android.content.Intent
import android.os.Looper
import apiserver.ApiServer
import app.ads.AdsConfig
import app.ads.InterstitialManager
import app.service.VpnHolder
import com.ralratia.vpn.ui.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Starts the app as Android does under Robolectric, with the API stand-in on loopback.
 */
object AppTestSupport {
    /** Runs the main thread's queue until the condition holds, for at most ten seconds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // The deadline uses wall-clock time because work off the main thread runs in real time, so
        // idling the main looper alone would not let it finish.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Run what other threads posted since the last poll before checking, so the condition
            // sees its effects.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Checked after the condition, so a condition that holds right at the deadline still
            // passes; otherwise the test fails instead of looping forever.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Steps of 20 ms give roughly 500 polls within the ten seconds.
            Thread.sleep(20)
        }
    }

    /** Writes a data file for the API stand-in: the default one with the given top-level entries replaced. */
    fun apiData(edit: (com.google.gson.JsonObject) -> Unit): File {
        val data = com.google.gson.JsonParser.parseString(ApiServer.DEFAULT_DATA.readText()).asJsonObject
        edit(data)
        return File.createTempFile("api-data", ".json").apply { writeText(data.toString()); deleteOnExit() }
    }

    /**
     * Clears what lives in objects across tests, waits for the startup task's session token and
     * starts MainActivity through its launcher intent.
     */
    fun launch(app: Application): ActivityController<MainActivity> {
        // These objects keep their state between tests in one run, so an ad or service left by an
        // earlier test would otherwise reach this one.
        AdsConfig.appOpenAd = null
        AdsConfig.isShowingAppOpen = false
        AdsConfig.isLoadingAppOpen = false
        InterstitialManager.interstitialAd = null
        // Stops a loop an earlier test may have left running, so each test starts with it stopped.
        VpnHolder.v2RayPoint.stopLoop()
        VpnHolder.currentService = null
        // The activity is built only after the startup task has set the token.
        waitUntil("the session token") { AngApplication.sessionToken != null }
        // The same intent the launcher sends; !! fails the test at once if no launcher activity is
        // declared.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun start(data: File = ApiServer.DEFAULT_DATA): ApiServer = ApiServer.start(data)

    /** Runs the body with MainActivity started against the API stand-in serving the data. */
    fun launchWith(app: Application, data: File = ApiServer.DEFAULT_DATA, body: (MainActivity) -> Unit) {
        val api = start(data)
        try {
            body(launch(app).get())
        } finally {
            api.stop()
        }
    }

    /** Waits for the app to start a service of the type, then creates and starts it as Android would. */
    fun <T : android.app.Service> startService(app: Application, type: Class<T>): T {
        var intent: Intent? = null
        waitUntil("the start of ${type.simpleName}") {
            // Takes recorded starts one by one until one is of the type; starts of other types
            // taken on the way are dropped.
            intent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == type.name }
            intent != null
        }
        // Flags 0 and start id 1, as for a service's first start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
    }
}
