/*
 * Holds a ServerItemBinding for one RecyclerView row, and the cast throws unless the binding root
 * is a RelativeLayout.
 */
package app.vpn.jobs

import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.ralratia.vpn.databinding.ServerItemBinding

class RootViewHolder(val binding: ServerItemBinding) : RecyclerView.ViewHolder(binding.root as RelativeLayout)
