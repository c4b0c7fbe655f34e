package app.vpn.jobs

import android.text.TextUtils
import android.view.View
import com.ralratia.vpn.dto.ServersCache
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.TimeUnit
import util.ServerConfigs
import E1.a_2
import W1.L_2
import B2.a_2 as B2A
import l2.b_2
import u2.c_2
import r2.a_2 as R2A

/**
 * kind 0 handles a server row click. Any other kind forwards the click to the Snackbar action.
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

                val current = adapter.mmkv.value?.decodeString("SELECTED_SERVER")
                // Clicking the server that is already selected does nothing.
                if (guid != current) {
                    adapter.mmkv.value?.encode("SELECTED_SERVER", guid)
                    // With no previous selection there is no old row to redraw.
                    if (!TextUtils.isEmpty(current)) {
                        val oldPos = adapter.activity.getViewModel().getPosition(current.toString())
                        adapter.notifyItemChanged(oldPos)
                    }

                    val newPos = adapter.activity.getViewModel().getPosition(guid)
                    adapter.notifyItemChanged(newPos)

                    ServerConfigs.find(guid)?.let { res ->
                        adapter.activity.getViewModel().selectedServer().e(ServersCache(guid, res))
                    }

                    val inactive = adapter.activity.getViewModel().runningState().value != true

                    // While running, the service gets an action message and a callback runs 500 ms
                    // later.
                    if (!inactive) {
                        L_2.J(
                            adapter.activity,
                            "com.ralratia.vpn.action.service",
                            4,
                            ""
                        )
                        val v = TimeUnit.MILLISECONDS
                        val schedulerComp = B2A.a()
                        b_2.e(c_2(500L, v, schedulerComp))
                            .b(R2A.a())
                            .d(FunctionCallback(
                                a_2(adapter, 4),
                                4
                            ))
                    }
                }
            }
            else -> {
                val snack = target as Snackbar
                val listener = argument as View.OnClickListener
                Snackbar.a(snack, listener, view)
            }
        }
    }
}
