/*
 * RecyclerView adapter that lists the servers held in the view model's serversCache, using one
 * item layout for all rows. Each bind reads the row's guid and config, looks up its saved delay
 * info through MmkvManager, and reads the selected guid from the MAIN MMKV store. It then fills in
 * the name, flag, delay text and colour, and selection background. Rows are rebuilt from these
 * stores on every bind, and clicks go to a ServerClickListener built with this adapter and the
 * row's guid.
 */
package app.vpn.jobs

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralratia.vpn.R
import com.ralratia.vpn.databinding.ServerItemBinding
import com.ralratia.vpn.ui.MainActivity
import com.tencent.mmkv.MMKV
import util.MmkvManager

class ServerListAdapter(
    val activity: MainActivity,
) : RecyclerView.Adapter<RootViewHolder>() {

    /**
     * Opened lazily on first use, in multi-process mode so that several processes see the same
     * data.
     */
    val mmkv: MMKV? by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private val serverInfoMmkv: MMKV? by lazy { MMKV.mmkvWithID("SERVER_INFO", MMKV.MULTI_PROCESS_MODE) }

    override fun getItemCount(): Int {
        // The count is read live from serversCache on each call, so changes to the cache show only
        // after the adapter is notified.
        return activity.getViewModel().serversCache.size
    }

    // This adapter always uses the same layout
    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RootViewHolder {
        // We always use the same binding logic
        val binding =
            ServerItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return RootViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RootViewHolder, position: Int) {
        // Get data for the current position
        val guid = activity.getViewModel().serversCache[position].guid
        val config = activity.getViewModel().serversCache[position].config

        val info = MmkvManager.decodeAffiliationInfo(guid)

        // 1. Set Name
        holder.binding.nameView.setText(config.name)

        // 2. Set Flag Icon
        val resourceName = config.country
        // getIdentifier looks up a drawable named after the country string and returns 0 when none
        // exists. For example, an unknown country falls back to the empty flag below.
        val resId = activity.resources.getIdentifier(
            resourceName,
            "drawable",
            activity.applicationContext.packageName
        )
        holder.binding.flagView.setImageResource(
            if (resId != 0) resId else R.drawable.ad_flag_empty
        )

        // 3. Reset background color
        holder.itemView.setBackgroundColor(Color.TRANSPARENT)

        // 4. Set Delay text and color from ServerInfo
        val delayString = info?.testDelayString ?: ""
        holder.binding.delayView.text = delayString
        // A negative delay marks a failed test. For example, -1 gives the error colour, while
        // missing info counts as 0 and gets the ok colour.
        val textColorResId =
            if ((info?.testDelayMillis ?: 0L) < 0L) R.color.delay_error else R.color.delay_ok
        holder.binding.delayView.setTextColor(
            ContextCompat.getColor(
                activity,
                textColorResId
            )
        )

        // 5. Selection State
        val selectedGuid = mmkv?.decodeString("SELECTED_SERVER")
        // Compares with the guid saved under SELECTED_SERVER, so when nothing is saved no row
        // shows as selected.
        val isServerSelected = guid == selectedGuid

        // Resource 0 clears the background, so a recycled row does not keep an earlier selection
        // highlight.
        holder.binding.selectedBackground.setBackgroundResource(
            when(isServerSelected) {
                true -> R.drawable.item_list_selected
                else -> 0
            }
        )

        // 6. Clear empty text
        holder.binding.emptyView.setText("")

        // 7. Set click listener
        holder.binding.clickArea.setOnClickListener(ServerClickListener(0, this, guid))
    }
}
