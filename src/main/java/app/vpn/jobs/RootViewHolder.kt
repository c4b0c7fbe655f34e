package app.vpn.jobs

import android.widget.RelativeLayout
import androidx.appcompat.widget.C1_2
import androidx.recyclerview.widget.RecyclerView

/**
 * The binding root is cast to RelativeLayout, so any other root type throws.
 */
class RootViewHolder(val binding: C1_2) : RecyclerView.ViewHolder(binding.b as RelativeLayout)
