/*
 * On a server row click, it stores the clicked guid under SELECTED_SERVER in MMKV and redraws both
 * the old and the new row. It then posts the decoded config to the view model's selectedServer.
 * When isRunning is true, it also sends message 4 to the service action and schedules a UI update
 * 500 ms later. For kind 0, target must be a ServerListAdapter and argument a String, or the casts
 * throw ClassCastException.
 */
package app.vpn.jobs

import android.text.TextUtils
import android.view.View
import com.ralratia.vpn.dto.ServersCache
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import messaging.MessageUtil
import util.MmkvManager

/**
 * kind 0 handles a server row click. Any other kind does nothing.
 */
class ServerClickListener(
    private val kind: Int,
    private val target: Any?,
    private val argument: Any?
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val adapter = target as ServerListAdapter
                val guid = argument as String

                // This is null when nothing was selected yet or mmkv is null, and a null value
                // never equals a guid, so the click proceeds.
                val current = adapter.mmkv?.decodeString("SELECTED_SERVER")
                // Clicking the row that is already selected does nothing at all.
                if (guid != current) {
                    adapter.mmkv?.encode("SELECTED_SERVER", guid)
                    // With no previous selection there is no old row to redraw, and isEmpty treats
                    // null as empty.
                    if (!TextUtils.isEmpty(current)) {
                        // current is non-null here because TextUtils.isEmpty returned false.
                        val oldPos = adapter.activity.getViewModel().getPosition(current.toString())
                        adapter.notifyItemChanged(oldPos)
                    }

                    val newPos = adapter.activity.getViewModel().getPosition(guid)
                    adapter.notifyItemChanged(newPos)

                    // If the config cannot be decoded, selectedServer keeps its previous value
                    // even though MMKV now stores the new guid.
                    MmkvManager.decodeServerConfig(guid)?.let { res ->
                        adapter.activity.getViewModel().selectedServer.postValue(ServersCache(guid, res))
                    }

                    // isRunning.value may be null, and only an explicit true counts as running.
                    val inactive = adapter.activity.getViewModel().isRunning.value != true

                    if (!inactive) {
                        MessageUtil.sendMessage(
                            adapter.activity,
                            "com.ralratia.vpn.action.service",
                            4,
                            ""
                        )
                        // Timer emissions arrive off the main thread, so observeOn moves the
                        // callback onto it before the UI is touched.
                        Observable.timer(500L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(FunctionCallback(
                                MainUiUpdater(adapter.activity, 9),
                                4
                            ))
                    }
                }
            }
        }
    }
}
