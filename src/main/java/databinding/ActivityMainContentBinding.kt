/*
 * Finds the server-list screen's five views once, starting from the inflated CoordinatorLayout
 * root. Inflation has no parent, so nothing is attached until a caller adds root. A layout that
 * lacks any of these ids fails here with a NullPointerException rather than at first use.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.ralratia.vpn.R

/**
 * The views of activity_main_content.xml, the server list.
 */
class ActivityMainContentBinding private constructor(val root: CoordinatorLayout) {
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val emptyLayout: LinearLayout = root.findViewById(R.id.emptyLayout)
    val closeLayout: View = root.findViewById(R.id.closeLayout)
    val optionsLayout: View = root.findViewById(R.id.optionsLayout)
    val bottomButton: View = root.findViewById(R.id.bottomButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainContentBinding(inflater.inflate(R.layout.activity_main_content, null, false) as CoordinatorLayout)
    }
}
