package app.vpn.jobs

import android.view.animation.Animation
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.ralratia.vpn.ui.MainActivity

/**
 * Removes the animated overlay once its animation ends; modes 0 and 2 use the servers layout,
 * other modes the secondary layout.
 */
internal class TransitionListener(private val activity: MainActivity, private val mode: Int) : Animation.AnimationListener {
  override fun onAnimationStart(animation: Animation) {}
  override fun onAnimationEnd(animation: Animation) {
    when (mode) {
      0 -> { activity.binding.rootLayout.removeView(activity.serversLayout.b as CoordinatorLayout) }
      1 -> { activity.binding.rootLayout.removeView(activity.secondaryLayout.a_3 as CoordinatorLayout) }
      // Modes 2 and above also make the removed layout the content view, which is only valid after
      // it is detached from rootLayout.
      2 -> { activity.binding.rootLayout.removeView(activity.serversLayout.b as CoordinatorLayout); activity.setContentView(activity.serversLayout.b as CoordinatorLayout) }
      else -> { activity.binding.rootLayout.removeView(activity.secondaryLayout.a_3 as CoordinatorLayout); activity.setContentView(activity.secondaryLayout.a_3 as CoordinatorLayout) }
    }
  }
  override fun onAnimationRepeat(animation: Animation) {}
}
