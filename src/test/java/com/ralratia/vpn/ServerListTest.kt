/*
 * Checks how the server list is fetched, stored, shown and selected, how delays are measured and
 * how traffic is shown. Most tests run inside AppTestSupport.launchWith, which serves the given
 * data from a local API server, launches MainActivity and stops the server afterwards; variants of
 * the data come from apiData edits of the default file. The selected server is read back from the
 * store under SELECTED_SERVER. The delay tests build V2RayTestService themselves and feed it
 * intents carrying a "key" code and a "content" extra, as the app would.
 */
package com.ralratia.vpn

import android.content.Intent
import core.types.DelayRequest
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import android.view.View
import android.widget.TextView
import com.google.gson.JsonArray
import com.ralratia.vpn.service.V2RayTestService
import com.ralratia.vpn.ui.MainActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import util.MmkvManager

@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Every test body runs with the server up, and the server is stopped even when an assertion
     * fails.
     */
    private fun launchWith(data: java.io.File = apiserver.ApiServer.DEFAULT_DATA, body: (MainActivity) -> Unit) =
        AppTestSupport.launchWith(app, data, body)

    /** Opens the server list from the main screen, as the user does. */
    private fun openList(activity: MainActivity) {
        activity.overlayBinding.startLayout.performClick()
        activity.mainBinding.serverLayout.performClick()
        // Row indices used below match list positions only while every row is laid out from
        // position 0, so the wait is for one laid-out child per cached server.
        AppTestSupport.waitUntil("the server list") { activity.contentBinding.recyclerView.childCount == activity.getViewModel().serversCache.size }
    }

    /**
     * The index is a child index of the RecyclerView, valid as a position because openList waited
     * for all rows.
     */
    private fun row(activity: MainActivity, index: Int) = activity.contentBinding.recyclerView.getChildAt(index)

    private fun rowText(activity: MainActivity, index: Int, id: Int) = row(activity, index).findViewById<TextView>(id).text.toString()

    @Test
    fun fetchedListIsSavedShownAndItsFirstServerSelected() = launchWith { activity ->
        AppTestSupport.waitUntil("the servers") { activity.getViewModel().serversCache.size == 4 }
        openList(activity)
        assertEquals(listOf("Auto", "Germany", "Netherlands", "Offline"), (0..3).map { rowText(activity, it, R.id.nameView) })
        val first = activity.getViewModel().serversCache[0]
        // With nothing chosen before, the fetch stores the first cached server's guid as the
        // selection.
        assertEquals(first.guid, MmkvManager.mainStorage!!.decodeString("SELECTED_SERVER"))
        AppTestSupport.waitUntil("the header") { activity.mainBinding.serverNameText.text == "Auto" }
        // Only the selected row gets a background drawable; the others keep none.
        assertNotNull(row(activity, 0).findViewById<View>(R.id.selectedBackground).background)
        assertNull(row(activity, 1).findViewById<View>(R.id.selectedBackground).background)
        // "de" has a flag, "nl" falls back to the empty flag
        val flag = { index: Int -> shadowOf(row(activity, index).findViewById<android.widget.ImageView>(R.id.flagView).drawable).createdFromResId }
        assertEquals(R.drawable.de, flag(1))
        assertEquals(R.drawable.ad_flag_empty, flag(2))
        // With servers present the empty layout stays hidden.
        assertEquals(View.GONE, activity.contentBinding.emptyLayout.visibility)
    }

    @Test
    fun refusedReplyShowsItsMessageAndChangesNothing() = launchWith(AppTestSupport.apiData { it.remove("servers") }) { activity ->
        AppTestSupport.waitUntil("the message") {
            // No dialog may exist yet, so the latest one is read through a safe call until its
            // message matches.
            ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == "No servers are offered"
        }
        assertTrue(activity.getViewModel().serversCache.isEmpty())
        assertTrue(MmkvManager.decodeServerList().isEmpty())
    }

    @Test
    fun emptyListShowsNoServerFound() = launchWith(AppTestSupport.apiData { it.add("servers", JsonArray()) }) { activity ->
        AppTestSupport.waitUntil("the empty list") { activity.mainBinding.serverNameText.text == "No server found" }
        assertEquals(View.VISIBLE, activity.contentBinding.emptyLayout.visibility)
        assertEquals(View.GONE, activity.contentBinding.recyclerView.visibility)
    }

    @Test
    fun tappingARowSelectsThatServer() = launchWith { activity ->
        AppTestSupport.waitUntil("the servers") { activity.getViewModel().serversCache.size == 4 }
        openList(activity)
        // clickArea is the row's tap target; tapping it rewrites the selection and moves the
        // highlight from row 0 to the tapped row.
        row(activity, 2).findViewById<View>(R.id.clickArea).performClick()
        AppTestSupport.waitUntil("the header") { activity.mainBinding.serverNameText.text == "Netherlands" }
        assertEquals(activity.getViewModel().serversCache[2].guid, (activity.mainStore.value as MMKV).decodeString("SELECTED_SERVER"))
        assertNotNull(row(activity, 2).findViewById<View>(R.id.selectedBackground).background)
        assertNull(row(activity, 0).findViewById<View>(R.id.selectedBackground).background)
    }

    @Test
    fun delayTestAtStartMeasuresTheStoredServers() {
        // Outbounds that the test holds, so that they outlive the API stand-in between the two starts.
        val outbounds = List(2) { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) }
        // Entries 1 and 2 get these ports, index + 1 skipping the Auto entry at position 0; the
        // others keep their default addresses.
        val data = AppTestSupport.apiData { data ->
            outbounds.forEachIndexed { index, outbound ->
                data.getAsJsonArray("servers")[index + 1].asJsonObject.addProperty("address", "127.0.0.1:${outbound.localPort}")
            }
        }
        // The finally closes both sockets whether the test passes or not.
        try {
            // The first start fetches and stores the list.
            launchWith(data) { activity ->
                AppTestSupport.waitUntil("the servers") { activity.getViewModel().serversCache.size == 4 }
                // Reading the started services drains Robolectric's queue, so the second start
                // below sees only the intents it caused itself.
                AppTestSupport.waitUntil("the first start's delay test") {
                    generateSequence { shadowOf(app).nextStartedService }.toList().any { it.getIntExtra("key", 0) == 72 }
                }
            }
            // The second start, as a new process: the API can't be reached and the stored list stays.
            AngApplication.versionChanged = false
            // The server was stopped by launchWith, so this launch cannot fetch and has to show
            // the list stored by the first start.
            val activity = AppTestSupport.launch(app).get()
            openList(activity)
            // One test service takes every message the app started it with, in order.
            val service = Robolectric.buildService(V2RayTestService::class.java).create()
            AppTestSupport.waitUntil("the measurements") {
                // Draining the queue on each poll also forwards measurements started after the
                // first poll.
                generateSequence { shadowOf(app).nextStartedService }.forEach { service.withIntent(it).startCommand(0, 1) }
                (1..3).all { rowText(activity, it, R.id.delayView).isNotEmpty() }
            }
            // Rows 1 and 2 point at the listening sockets and show a number of milliseconds.
            assertTrue(rowText(activity, 1, R.id.delayView).matches(Regex("\\d+ms")))
            assertTrue(rowText(activity, 2, R.id.delayView).matches(Regex("\\d+ms")))
            // The Offline row reports -1ms and takes the delay_error colour, and the Auto row at 0
            // is never measured so its text stays empty.
            assertEquals("-1ms", rowText(activity, 3, R.id.delayView))
            assertEquals(app.getColor(R.color.delay_error), row(activity, 3).findViewById<TextView>(R.id.delayView).currentTextColor)
            assertEquals("", rowText(activity, 0, R.id.delayView))
        } finally {
            outbounds.forEach { it.close() }
        }
    }

    @Test
    fun testServiceCancelsTheMeasurementsStillWaiting() {
        // An outbound whose accept queue is full: connecting to it waits, and the measurements behind it queue up.
        val busy = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val held = mutableListOf<Socket>()
        // Connections are opened until one fails to complete within 300 ms, which proves the queue
        // is full; they are kept open so it stays full.
        while (runCatching { held.add(Socket().apply { connect(busy.localSocketAddress, 300) }) }.isSuccess) Unit
        // The Busy entry is appended as a fifth server pointing at the full port, so it lands at
        // index 4.
        val data = AppTestSupport.apiData { data ->
            data.getAsJsonArray("servers").add(com.google.gson.JsonParser.parseString(
                "{\"name\":\"Busy\",\"country\":\"de\",\"link\":201,\"address\":\"127.0.0.1:${busy.localPort}\"}"))
        }
        try {
            launchWith(data) { activity ->
                AppTestSupport.waitUntil("the servers") { activity.getViewModel().serversCache.size == 5 }
                val (germany, slow) = activity.getViewModel().serversCache.let { it[1] to it[4] }
                val measured = mutableListOf<Any?>()
                // Replies with key 71 carry a DelayRequest whose first value is the guid the
                // measurement was started with, as measure builds it below.
                app.registerReceiver(object : android.content.BroadcastReceiver() {
                    override fun onReceive(context: android.content.Context?, intent: Intent) {
                        if (intent.getIntExtra("key", 0) == 71) measured.add((intent.getSerializableExtra("content") as DelayRequest).first)
                    }
                }, android.content.IntentFilter("com.ralratia.vpn.action.activity"), android.content.Context.RECEIVER_NOT_EXPORTED)
                val service = Robolectric.buildService(V2RayTestService::class.java).create()
                // Key 7 with a DelayRequest of the server's guid and link asks the service for one
                // measurement.
                val measure = { server: com.ralratia.vpn.dto.ServersCache ->
                    service.withIntent(Intent().putExtra("key", 7).putExtra("content", DelayRequest(server.guid, server.config.link))).startCommand(0, 1)
                }
                // The busy server goes first so that the five Germany measurements queue up behind
                // its waiting connect.
                measure(slow)
                repeat(5) { measure(germany) }
                // Key 72 is sent while those five still wait; it cancels them, and only the
                // measurement already running may still reply.
                service.withIntent(Intent().putExtra("key", 72)).startCommand(0, 1)
                AppTestSupport.waitUntil("the busy measurement") { measured.isNotEmpty() }
                // The sleep and idle give any further replies time to arrive before the list is
                // checked, so a late Germany reply would fail the assertion.
                Thread.sleep(300)
                shadowOf(android.os.Looper.getMainLooper()).idle()
                assertEquals(listOf<Any?>(slow.guid), measured)
            }
        } finally {
            held.forEach { it.close() }
            busy.close()
        }
    }

    @Test
    fun trafficReplyIsShownAsFormattedBytes() = launchWith { activity ->
        app.sendBroadcast(Intent("com.ralratia.vpn.action.activity").setPackage(app.packageName).putExtra("key", 73).putExtra("content", "1500|2000000"))
        // Units step by thousands: 1500 / 1000 gives 1.5 kB, and 2000000 / 1000000 gives the 2.0
        // MB checked below.
        AppTestSupport.waitUntil("the traffic") { activity.mainBinding.uplinkText.text == "1.5 kB" }
        assertEquals("2.0 MB", activity.mainBinding.downlinkText.text)
    }
}
