/*
 * When an animation ends, detaches the content or overlay view from the main root; modes 0 and 1
 * only detach, while 2 and any other value also set the detached view as content.
 */
package app.vpn.jobs

import android.view.animation.Animation
import com.ralratia.vpn.ui.MainActivity

internal class TransitionListener(private val activity: MainActivity, private val mode: Int) : Animation.AnimationListener {
  override fun onAnimationStart(animation: Animation) {}
  override fun onAnimationEnd(animation: Animation) {
    when (mode) {
      0 -> { activity.mainBinding.root.removeView(activity.contentBinding.root) }
      1 -> { activity.mainBinding.root.removeView(activity.overlayBinding.root) }
      // Removal comes first because a view that still has a parent cannot be set as the content
      // view.
      2 -> { activity.mainBinding.root.removeView(activity.contentBinding.root); activity.setContentView(activity.contentBinding.root) }
      else -> { activity.mainBinding.root.removeView(activity.overlayBinding.root); activity.setContentView(activity.overlayBinding.root) }
    }
  }
  override fun onAnimationRepeat(animation: Animation) {}
}
