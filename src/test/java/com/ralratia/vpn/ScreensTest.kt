/*
 * Drives MainActivity through its screens under Robolectric: the start overlay, the main screen,
 * its drawer and the server list. Each test gets a fresh local API server and a freshly launched
 * activity in startApp, and stopApi shuts the server down afterwards. The activity swaps whole
 * layouts into its content frame rather than opening new activities, so each step is checked by
 * comparing a binding's root with the frame's first child.
 */
package com.ralratia.vpn

import android.content.Intent
import android.view.View
import androidx.core.view.GravityCompat
import com.ralratia.vpn.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var api: apiserver.ApiServer
    private lateinit var activity: MainActivity

    @Before
    fun startApp() {
        api = AppTestSupport.start()
        activity = AppTestSupport.launch(app).get()
    }

    @After
    fun stopApi() = api.stop()

    /** Lets the screen's animations run to their end; the drawer's slide moves on when it is drawn. */
    private fun animate() {
        // idleFor moves the main looper's clock a full second, so delayed posts and animations
        // shorter than that finish; the idle after computeScroll runs whatever the drawer posted
        // while settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.mainBinding.drawerLayout.computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The first child of the content frame is whichever layout the activity put in last, so
     * assertSame against a binding root shows which screen is up.
     */
    private fun contentView(): View = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)

    /**
     * Started activities are taken from a queue, so each call returns the next intent started
     * since the previous call, or null if none was started.
     */
    private fun opened(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun startScreenLeadsToTheMainScreenAndItsLinkOpensThePrivacyPage() {
        assertSame(activity.overlayBinding.root, contentView())
        // The link only starts a view intent for the privacy page; the overlay stays until the
        // start area is tapped.
        activity.overlayBinding.linkText.performClick()
        assertEquals("https://vpn-vendor.example/vpn/static/privacy-policy.html", opened().dataString)
        activity.overlayBinding.startLayout.performClick()
        animate()
        assertSame(activity.mainBinding.root, contentView())
        // A null parent means the overlay was taken out of the hierarchy, not just hidden behind
        // the main screen.
        assertEquals(null, activity.overlayBinding.root.parent)
    }

    @Test
    fun drawerOpensAndItsItemsWork() {
        activity.overlayBinding.startLayout.performClick()
        animate()
        // As the next assertion shows, connectButton opens the start drawer rather than
        // connecting.
        activity.mainBinding.connectButton.performClick()
        animate()
        assertTrue(activity.mainBinding.drawerLayout.isDrawerOpen(GravityCompat.START))
        // performIdentifierAction runs the item's handler as a tap would; the terms item opens its
        // page and closes the drawer, which needs animate() before the closed check.
        activity.mainBinding.navView.menu.performIdentifierAction(R.id.server_terms, 0)
        assertEquals("https://vpn-api.example/vpn/static/tos.html", opened().dataString)
        animate()
        assertFalse(activity.mainBinding.drawerLayout.isDrawerOpen(GravityCompat.START))
        activity.mainBinding.navView.menu.performIdentifierAction(R.id.server_updates, 0)
        animate()
        // The updates item brings back the overlay, and lastLayoutRes records that layout as the
        // one set last.
        assertSame(activity.overlayBinding.root, contentView())
        assertEquals(R.layout.activity_main_overlay, activity.lastLayoutRes)
    }

    @Test
    fun backLeavesTheServerListThenFinishes() {
        activity.overlayBinding.startLayout.performClick()
        animate()
        activity.mainBinding.serverLayout.performClick()
        animate()
        assertSame(activity.contentBinding.root, contentView())
        // The first back only returns from the server list to the main screen; the second, from
        // the main screen, finishes the activity.
        activity.onBackPressed()
        animate()
        assertSame(activity.mainBinding.root, contentView())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
