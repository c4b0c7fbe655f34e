/*
 * Finds the main screen's sixteen views once, starting from the inflated RelativeLayout root. The
 * activity's code then reaches the drawer, the connect controls, the server summary, the traffic
 * texts, the ad container and the progress overlay through fields instead of repeated lookups. Any
 * id missing from activity_main fails at construction with a NullPointerException.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.ralratia.vpn.R

/**
 * The views of activity_main.xml.
 */
class ActivityMainBinding private constructor(val root: RelativeLayout) {
    val drawerLayout: DrawerLayout = root.findViewById(R.id.drawerLayout)
    val navView: NavigationView = root.findViewById(R.id.navView)
    val connectLayout: LinearLayout = root.findViewById(R.id.connectLayout)
    val statusIcon: ImageView = root.findViewById(R.id.statusIcon)
    val connectText: TextView = root.findViewById(R.id.connectText)
    val connectButton: View = root.findViewById(R.id.connectButton)
    val disconnectButton: View = root.findViewById(R.id.disconnectButton)
    val serverLayout: LinearLayout = root.findViewById(R.id.serverLayout)
    val flagImage: ImageView = root.findViewById(R.id.flagImage)
    val serverNameText: TextView = root.findViewById(R.id.serverNameText)
    val uplinkText: TextView = root.findViewById(R.id.uplinkText)
    val downlinkText: TextView = root.findViewById(R.id.downlinkText)
    val versionText: TextView = root.findViewById(R.id.versionText)
    /**
     * This is a container, not the ad itself; AppStartTest expects the banner AdView as its first
     * child.
     */
    val adView: LinearLayout = root.findViewById(R.id.adView)
    val overlay: View = root.findViewById(R.id.overlay)
    val progressView: View = root.findViewById(R.id.progressView)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as RelativeLayout)
    }
}
