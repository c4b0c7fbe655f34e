/*
 * Single click listener for the main screen, where key chooses the action. The actions are: show
 * the animated overlay, open the privacy policy page, connect or disconnect, open the drawer,
 * slide in the content view, swap views, or launch a refresh job on the IO dispatcher. The layout
 * cases dereference the activity's bindings with !!, so those bindings must be inflated before a
 * click arrives. lastLayoutRes records which layout was last added to the main root.
 */
package app.vpn.jobs

import android.app.AlertDialog
import android.content.Intent
import android.net.VpnService
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import com.ralratia.vpn.R
import com.ralratia.vpn.ui.MainActivity
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shared listener where key picks the action. For keys 0 to 7, target must be a MainActivity; any
 * other key does nothing.
 */
class MainClickListener(
    private val target: Any,
    private val key: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (key) {
            0 -> {
                val activity = target as MainActivity

                // Move the overlay into the main layout and animate it in
                val anim =
                    AnimationUtils.loadAnimation(activity.currentActivity, R.anim.anim_hologram)
                anim.setAnimationListener(TransitionListener(activity, 1))
                val params = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                val overlayRoot = activity.overlayBinding!!.root
                // A view can have only one parent, so the overlay root is detached from any
                // earlier parent first. Without this, addView would throw.
                if (overlayRoot.parent != null) {
                    (overlayRoot.parent as ViewGroup).removeView(overlayRoot)
                }
                activity.mainBinding!!.root.addView(overlayRoot, params)
                // The main root is set as content again, so the activity shows the tree that now
                // holds the overlay.
                activity.setContentView(activity.mainBinding!!.root)
                activity.lastLayoutRes = R.layout.activity_main_overlay
                // Insets are requested again because the view tree changed, so the newly added
                // overlay gets window insets dispatched.
                ViewCompat.requestApplyInsets(activity.mainBinding!!.root)
                overlayRoot.startAnimation(anim)
            }

            1 -> {
                val activity = target as MainActivity
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    "https://vpn-vendor.example/vpn/static/privacy-policy.html".toUri()
                )
                activity.startActivity(intent)
            }

            2 -> {
                val activity = target as MainActivity
                // Ask before disconnecting, otherwise request VPN permission if needed and connect
                val running = activity.getViewModel().isRunning.value
                // A null value counts as not running, so the connect branch runs.
                if (running == true) {
                    val builder =
                        AlertDialog.Builder(activity.currentActivity)
                    builder.setMessage("Are you sure?")
                    builder.setTitle("Disconnect")
                    val yesListener = StopServiceClickListener(activity)
                    builder.setPositiveButton("Yes", yesListener)
                    val noListener = DismissClickListener()
                    builder.setNegativeButton("No", noListener)
                    builder.setCancelable(true)
                    val dialog = builder.create()
                    dialog.show()
                } else {
                    // A missing store or a missing pref_mode key falls back to VPN, which is the
                    // only mode that checks VPN permission.
                    val mode = (activity.settingsStore.value as MMKV?)?.decodeString("pref_mode") ?: "VPN"
                    if (mode == "VPN") {
                        // VpnService.prepare returns null when permission is already granted.
                        // Otherwise the system consent screen is launched and the click ends here,
                        // leaving the connection to whatever handles the launcher's result.
                        val vpnIntent = VpnService.prepare(activity)
                        if (vpnIntent != null) {
                            activity.vpnPermissionLauncher.launch(vpnIntent)
                            return
                        }
                    }
                    // Reached when permission is already granted or when the mode is anything
                    // other than VPN.
                    activity.toggleConnection(true)
                }
            }

            3 -> {
                val activity = target as MainActivity
                activity.mainBinding!!.drawerLayout.openDrawer(Gravity.LEFT)
            }

            4 -> {
                val activity = target as MainActivity
                val anim =
                    AnimationUtils.loadAnimation(activity, R.anim.anim_enter)
                anim.setAnimationListener(
                    TransitionListener(activity, 2)
                )
                // The enter animation is set before the view is added, and it plays once the view
                // is attached and drawn.
                activity.contentBinding!!.root.startAnimation(anim)
                val params = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                activity.mainBinding!!.root.addView(activity.contentBinding!!.root, params)
                activity.lastLayoutRes = R.layout.activity_main_content
            }

            5 -> {
                val activity = target as MainActivity
                activity.swapContentView()
            }

            6 -> {
                val activity = target as MainActivity
                // Each click creates its own IO scope and runs refreshOnResume off the main
                // thread.
                CoroutineScope(Dispatchers.IO)
                    .launch {
                        refreshOnResume(activity)
                    }
            }

            7 -> {
                val activity = target as MainActivity
                CoroutineScope(Dispatchers.IO)
                    .launch {
                        refreshOnStart(activity)
                    }
            }
        }
    }
}
