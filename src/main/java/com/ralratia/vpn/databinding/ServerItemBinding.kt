/*
 * Holds the views of one server_item row, each looked up once by id when the binding is built. An
 * adapter can then reuse a row without searching it again. The private constructor makes inflate
 * the only way to get a binding.
 */
package com.ralratia.vpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralratia.vpn.R

/**
 * The views of server_item.xml, one row of the server list.
 */
class ServerItemBinding private constructor(val root: RelativeLayout) {
    /**
     * Each lookup is assigned to a non-null type, so a layout that lacks any of these ids fails
     * with a NullPointerException here.
     */
    val clickArea: View = root.findViewById(R.id.clickArea)
    val selectedBackground: View = root.findViewById(R.id.selectedBackground)
    val flagView: ImageView = root.findViewById(R.id.flagView)
    val nameView: TextView = root.findViewById(R.id.nameView)
    val delayView: TextView = root.findViewById(R.id.delayView)
    val emptyView: TextView = root.findViewById(R.id.emptyView)

    companion object {
        // With attachToParent false, the inflated row itself is returned and becomes root.
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ServerItemBinding(inflater.inflate(R.layout.server_item, parent, attachToParent) as RelativeLayout)
    }
}
