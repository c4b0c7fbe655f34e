/*
 * Turns one callback shape into many main screen updates: the step fixed at construction picks the
 * branch, and each call casts arg to the type that branch expects, so a wrong arg type throws
 * ClassCastException. Step 5 wraps a step-4 updater in a one-second interval and keeps its handle
 * in activity.timerDisposable, which the stop path disposes. The last branch hands a ConnectAction
 * to startVpn.
 */
package app.vpn.jobs

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import com.ralratia.vpn.R
import com.ralratia.vpn.dto.ServersCache
import com.ralratia.vpn.ui.MainActivity
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import messaging.MessageUtil
import java.util.concurrent.atomic.AtomicBoolean

// One callback type for several main screen updates; step selects which one runs
internal class MainUiUpdater(
  private val activity: MainActivity,
  private val step: Int,
) : (Any?) -> Unit {

  @SuppressLint("NotifyDataSetChanged")
  override fun invoke(arg: Any?) {
    when (step) {
      0 -> {
        // Failures while invalidating the progress view are swallowed, so this step never throws.
        try { activity.mainBinding.progressView.invalidate() } catch (_: Exception) {}
      }
      1 -> if (activity.lastLayoutRes == R.layout.activity_main_content) activity.swapContentView() else activity.finish()
      2 -> {
        val i = arg as Int
        // A negative index such as -1 refreshes every row; 0 or more refreshes only that row.
        if (i >= 0) {
          activity.getServerAdapter().notifyItemChanged(i)
        } else {
          activity.getServerAdapter().notifyDataSetChanged()
        }
      }
      3 -> {}
      4 -> {
        // A pending reconnect is reset before the flag is cleared, and the service message is sent
        // whether or not the flag was set.
        if (activity.pendingReconnectFlag.get()) {
          activity.resetConnectionState()
          activity.pendingReconnectFlag.set(false)
        }
        
        MessageUtil.sendMessage(activity.application, "com.ralratia.vpn.action.service", 73, "")
      }
      5 -> {
        val running = arg as Boolean
        if (running) {
          activity.mainBinding.statusIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.connected)))
          activity.mainBinding.connectText.text = "STOP"
          // The null check stops a second start from adding another interval; the stop branch
          // disposes and nulls the handle so the next start creates one again.
          if (activity.timerDisposable == null) {
            activity.timerDisposable = Observable.interval(1, TimeUnit.SECONDS).subscribe(FunctionCallback(MainUiUpdater(activity, 4), 3))
          }
        } else {
          activity.mainBinding.statusIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.notConnected)))
          activity.mainBinding.connectText.text = "START"
          activity.timerDisposable?.let { it.dispose(); activity.timerDisposable = null }
        }
      }
      6 -> {
        val item = arg as ServersCache?
        item?: return
        activity.mainBinding.serverNameText.text = item.config.name
        // getIdentifier returns 0 when no drawable matches the country name, and that case falls
        // back to R.drawable.un.
        activity.mainBinding.flagImage.setImageResource(activity.resources.getIdentifier(item.config.country, "drawable", activity.applicationContext.packageName).let { id -> if(id == 0) R.drawable.un else id })
        activity.getServerAdapter().notifyItemChanged(activity.getViewModel().getPosition(item.guid))
        var index = 0
        // index counts every cached server in iteration order and is used as the adapter position,
        // so each server with config.auto has the row at its cache position refreshed.
        activity.getViewModel().serversCache.iterator().forEach { server -> if (server.config.auto) activity.getServerAdapter().notifyItemChanged(index); index++ }
        activity.getServerAdapter().notifyItemChanged(activity.getViewModel().getPosition(item.guid))
      }
      7 -> {
        // arg holds two byte counts split by "|", so "1024|2048" gives 1024 up and 2048 down; a
        // missing part or a non-number throws.
        val parts = (arg as String).split("|")
        activity.mainBinding.uplinkText.text = MainActivity.formatBytes(parts[0].toLong())
        activity.mainBinding.downlinkText.text = MainActivity.formatBytes(parts[1].toLong())
      }
      8 -> {
        val count = arg as Int?
        if (count != 0) {
          activity.contentBinding.emptyLayout.visibility = View.GONE
          activity.contentBinding.recyclerView.visibility = View.VISIBLE
        } else {
          activity.contentBinding.emptyLayout.visibility = View.VISIBLE
          activity.contentBinding.recyclerView.visibility = View.GONE
          activity.mainBinding.serverNameText.text = "No server found"
        }
      }
      9 -> {
        activity.toggleConnection(true)
      }
      else -> {
        val status = arg as Boolean
        // Timeout handling runs only when status is false and adShow is exactly "either"; a true
        // status gives a plain start.
        val timeout = !status && activity.adShow == "either"
        // A new flag for each start is shared by the delayed ShowAdOnce task and connectTimeoutJob
        // inside ConnectAction.
        val started = AtomicBoolean(false)
        activity.startVpn(ConnectAction(timeout, activity, started))
      }
    }
  }
}
