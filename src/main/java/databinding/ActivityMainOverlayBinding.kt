/*
 * Finds the start screen's two views once, starting from the inflated CoordinatorLayout root. It
 * inflates with no parent, and a layout missing either id fails at construction with a
 * NullPointerException.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.ralratia.vpn.R

/**
 * The views of activity_main_overlay.xml, the start screen.
 */
class ActivityMainOverlayBinding private constructor(val root: CoordinatorLayout) {
    val startLayout: View = root.findViewById(R.id.startLayout)
    val linkText: TextView = root.findViewById(R.id.linkText)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainOverlayBinding(inflater.inflate(R.layout.activity_main_overlay, null, false) as CoordinatorLayout)
    }
}
