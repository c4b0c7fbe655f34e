/*
 * Checks the VPN service's lifecycle and its message exchange with the activity under Robolectric.
 * startApp serves the default data from a local API server, launches MainActivity, waits for its
 * four servers, records every reply broadcast on the activity action into replies, and leaves the
 * start overlay. Tests choose a server by writing its guid to the store, then connect by tapping
 * connect, accepting the consent request and starting by hand the V2RayVpnService the app asked
 * for. Messages to the service are broadcasts on the service action, and ShadowVpnServiceBuilder
 * and ShadowVpnDevice record the interface setup and underlying networks for the assertions.
 */
package com.ralratia.vpn

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.VpnService
import android.view.View
import app.ads.InterstitialManager
import app.service.VpnHolder
import app.vpn.V2RayBridge
import com.google.gson.JsonParser
import com.ralratia.vpn.service.V2RayVpnService
import com.ralratia.vpn.ui.MainActivity
import core.types.DelayRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import util.PrefUtils

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var api: apiserver.ApiServer
    private lateinit var activity: MainActivity

    /** What the services told the activity, in order. */
    private val replies = mutableListOf<Pair<Int, Any?>>()
    private val listener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Each reply is stored as its key code with its content, so tests can wait for codes
            // and read contents by code.
            replies.add(intent.getIntExtra("key", 0) to intent.getSerializableExtra("content"))
        }
    }

    @Before
    fun startApp() {
        api = AppTestSupport.start()
        activity = AppTestSupport.launch(app).get()
        AppTestSupport.waitUntil("the servers") { activity.getViewModel().serversCache.size == 4 }
        // The receiver is registered after launch, so replies sent while the app started are not
        // recorded.
        app.registerReceiver(listener, IntentFilter("com.ralratia.vpn.action.activity"), Context.RECEIVER_NOT_EXPORTED)
        // Leaves the overlay so the main screen's connect and server controls are in place.
        activity.overlayBinding.startLayout.performClick()
    }

    @After
    fun stopApi() = api.stop()

    private fun select(index: Int) {
        val server = activity.getViewModel().serversCache[index]
        // Writing the guid directly selects a server without going through the list screen.
        activity.mainStore.value.let { (it as com.tencent.mmkv.MMKV).encode("SELECTED_SERVER", server.guid) }
    }

    /** Taps connect, allows the VPN and starts the VPN service the app asked for. */
    private fun connect(): V2RayVpnService {
        tapConnectAndAllowVpn()
        return AppTestSupport.startService(app, V2RayVpnService::class.java)
    }

    private fun tapConnectAndAllowVpn() {
        activity.mainBinding.connectLayout.performClick()
        // The tap must have asked for the system's consent, shown by the intent equalling what
        // VpnService.prepare gives.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("the system's VPN consent", request.intent, VpnService.prepare(activity))
        // Feeding RESULT_OK back acts as the user allowing the VPN, after which the app asks for
        // the service to start.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    private fun send(code: Int) =
        app.sendBroadcast(Intent("com.ralratia.vpn.action.service").setPackage(app.packageName).putExtra("key", code).putExtra("content", ""))

    @Test
    fun connectRunsTheServiceAndTheActivityShowsStop() {
        select(1)
        val service = connect()
        // The engine loop runs once the service has started on a working server.
        assertTrue(VpnHolder.v2RayPoint.isRunning)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        AppTestSupport.waitUntil("STOP") { activity.mainBinding.connectText.text == "STOP" }
        // The status icon's tint switches to the connected colour along with the STOP text.
        assertEquals(app.getColor(R.color.connected), activity.mainBinding.statusIcon.imageTintList!!.defaultColor)
        // the one-second timer asks the service for traffic, whose reply is shown
        AppTestSupport.waitUntil("the traffic") { activity.mainBinding.uplinkText.text == "0 B" }
        // The shadow builder records the address as address/prefix.
        assertEquals(listOf("26.26.26.1/30"), ShadowVpnServiceBuilder.last!!.addresses)
    }

    @Test
    fun afterModeConnectsFirstThenShowsTheInterstitialOnce() {
        select(1)
        // In "after" mode the connection comes first; with no interstitial held, the ad has to be
        // loaded before it can show.
        activity.adShow = "after"
        InterstitialManager.interstitialAd = null
        tapConnectAndAllowVpn()
        // the service is asked for before any ad, and the buttons wait for the ad
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component!!.className == V2RayVpnService::class.java.name })
        // The connect button stays disabled until the interstitial has been shown and closed.
        assertFalse(activity.mainBinding.connectButton.isEnabled)
        // the interstitial loads, is shown and closed, and the buttons come back
        AppTestSupport.waitUntil("the ad") { activity.mainBinding.connectButton.isEnabled }
    }

    @Test
    fun disconnectAsksFirstAndYesStopsTheService() {
        select(1)
        val service = connect()
        AppTestSupport.waitUntil("STOP") { activity.mainBinding.connectText.text == "STOP" }
        activity.mainBinding.connectLayout.performClick()
        // The negative button dismisses the question and leaves the engine running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(VpnHolder.v2RayPoint.isRunning)
        activity.mainBinding.connectLayout.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure?", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.waitUntil("START") { activity.mainBinding.connectText.text == "START" }
        // The positive button makes the service stop itself; the loop ends afterwards, so its end
        // is waited for instead of asserted at once.
        assertTrue(shadowOf(service).isStoppedBySelf)
        AppTestSupport.waitUntil("the loop to stop") { !VpnHolder.v2RayPoint.isRunning }
    }

    @Test
    fun serviceAnswersTheActivitysMessages() {
        select(1)
        val service = connect()
        // Replies from connecting are cleared so only answers to the messages below are counted.
        replies.clear()
        send(1)
        send(6)
        send(73)
        // the one-second timer asks for traffic too, so only the codes that arrived count
        fun waitFor(vararg codes: Int) = AppTestSupport.waitUntil("$codes in $replies") { replies.map { it.first }.containsAll(codes.toList()) }
        waitFor(11, 61, 73)
        // toMap keeps the last value per code, so repeated traffic replies from the timer do no
        // harm.
        val byCode = replies.toMap()
        assertEquals("", byCode[11])
        // Message 6 is answered with code 61, whose text starts with Success while the live link
        // passes its test.
        assertTrue(byCode[61].toString().startsWith("Success"))
        assertEquals("0|0", byCode[73])
        // a live link that fails its test reports the failure's text
        VpnHolder.v2RayPoint.setLinkId(999)
        replies.clear()
        send(6)
        waitFor(61)
        assertEquals("Failed to reach the internet: unknown link 999", replies.toMap()[61])
        replies.clear()
        // Message 5 is answered with code 31.
        send(5)
        waitFor(31)
        // Once the loop is stopped, message 1 is answered with 12 instead of the 11 given while
        // running.
        VpnHolder.v2RayPoint.stopLoop()
        send(1)
        waitFor(12)
        // Message 4 is answered with 41 and makes the service stop itself.
        send(4)
        waitFor(41)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun failedEngineStartSends32AndRemovesTheNotification() {
        // Index 3 is the Offline server, whose engine start fails.
        select(3)
        val service = connect()
        assertFalse(VpnHolder.v2RayPoint.isRunning)
        // The failure is reported with code 32, and the service leaves the foreground while the
        // button still reads START.
        AppTestSupport.waitUntil("the reply") { replies.any { it.first == 32 } }
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals("START", activity.mainBinding.connectText.text)
    }

    @Test
    fun setupVpnAppliesThePerAppList() {
        // With per-app proxy and bypass both on, the listed package goes to the disallowed list
        // and none to the allowed list; commit writes at once, before connecting reads the prefs.
        PrefUtils.defaultPrefs(app).edit().putBoolean("pref_per_app_proxy", true).putBoolean("pref_bypass_apps", true)
            .putStringSet("pref_per_app_proxy_set", setOf("org.example.browser")).commit()
        select(1)
        connect()
        assertEquals(listOf("org.example.browser"), ShadowVpnServiceBuilder.last!!.disallowedApps)
        assertTrue(ShadowVpnServiceBuilder.last!!.allowedApps.isEmpty())
    }

    @Test
    fun autoEntryConnectsToTheLowestWorkingDelay() {
        // the offline server (-1) comes before the only working one
        api.stop()
        // The server is restarted with three entries, so the Offline one (-1) sorts before
        // Germany, the only working one.
        api = AppTestSupport.start(AppTestSupport.apiData { data ->
            data.add("servers", JsonParser.parseString(
                """[{"name":"Auto","country":"un","link":0,"auto":true},
                    {"name":"Offline","country":"us","link":103,"online":false},
                    {"name":"Germany","country":"de","link":101}]""").asJsonArray)
        })
        // loadServers fetches again from the restarted server and replaces the cache, which the
        // wait then checks.
        MainActivity.loadServers(activity)
        AppTestSupport.waitUntil("the new servers") { activity.getViewModel().serversCache.size == 3 }
        // With Auto selected, connecting rewrites the selection to the lowest delay other than -1,
        // which here is Germany at index 2.
        select(0)
        connect()
        val germany = activity.getViewModel().serversCache[2]
        assertEquals(germany.guid, (activity.mainStore.value as com.tencent.mmkv.MMKV).decodeString("SELECTED_SERVER"))
        assertTrue(VpnHolder.v2RayPoint.isRunning)
        AppTestSupport.waitUntil("the header") { activity.mainBinding.serverNameText.text == "Germany" }
    }

    @Test
    fun tappingAnotherServerWhileConnectedRestartsOnIt() {
        select(1)
        val first = connect()
        AppTestSupport.waitUntil("STOP") { activity.mainBinding.connectText.text == "STOP" }
        // Opening the list while connected keeps the running service.
        activity.mainBinding.serverLayout.performClick()
        AppTestSupport.waitUntil("the rows") { activity.contentBinding.recyclerView.childCount == 4 }
        // Tapping the Netherlands row while connected makes the first service stop itself and asks
        // for a new start, which is run by hand next.
        activity.contentBinding.recyclerView.getChildAt(2).findViewById<View>(R.id.clickArea).performClick()
        AppTestSupport.waitUntil("the stop") { shadowOf(first).isStoppedBySelf }
        AppTestSupport.startService(app, V2RayVpnService::class.java)
        // The restarted service runs on the newly chosen server, as VpnHolder shows.
        assertEquals("Netherlands", VpnHolder.selectedServer!!.name)
        assertTrue(VpnHolder.v2RayPoint.isRunning)
    }

    @Test
    fun networkCallbackFollowsTheAvailableNetwork() {
        select(1)
        val service = connect()
        // The connected service registered exactly one network callback; single fails if there are
        // none or several.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        val device = org.robolectric.shadow.api.Shadow.extract<ShadowVpnDevice>(service)
        // Each available network becomes the VPN's only underlying network, and losing it clears
        // the list to null.
        callback.onAvailable(network)
        assertEquals(listOf(network), device.underlyingNetworks!!.toList())
        callback.onLost(network)
        assertNull(device.underlyingNetworks)
        // Stopping the VPN also unregisters the callback, leaving none.
        service.stopVpn(true)
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }

    @Test
    fun engineCallbacksReachTheService() {
        select(1)
        val service = connect()
        // The bridge is called as the engine would call back into the app, reaching the service
        // held in VpnHolder.currentService.
        val bridge = V2RayBridge()
        // setup returns 0 and establishes the interface through the builder, which is why last is
        // then set.
        assertEquals(0L, bridge.setup(""))
        assertNotNull(ShadowVpnServiceBuilder.last)
        // listAssets returns asset names separated by newlines, among them both geo data files.
        assertTrue(bridge.listAssets("").split("\n").containsAll(listOf("geoip.dat", "geosite.dat")))
        bridge.protect(0)
        // shutdown returns 0 and makes the service stop itself.
        assertEquals(0L, bridge.shutdown())
        assertTrue(shadowOf(service).isStoppedBySelf)
        VpnHolder.currentService = null
        // With no current service, setup returns -1.
        assertEquals(-1L, bridge.setup(""))
    }
}
