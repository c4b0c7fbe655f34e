/*
 * Builds the VPN notification channel group and a high-importance channel, sets the channel's
 * options, and wraps two context calls that exist only on newer Android. The object's annotation
 * puts every member at API 26 or above, and registerReceiverCompat needs API 33.
 */
package app.compat

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * The calls that exist only on newer Android versions; callers check the version first.
 */
@RequiresApi(Build.VERSION_CODES.O)
object CompatHelper {
    fun createGroup() = NotificationChannelGroup("Acme_CH_GROUP", "VPN")

    fun buildChannel() = NotificationChannel("Acme_CH_ID", "VPN", NotificationManager.IMPORTANCE_HIGH)

    /**
     * These setters take effect only before the channel is registered with NotificationManager;
     * after that, the system keeps the user's choices for the channel.
     */
    fun configure(channel: NotificationChannel) {
        channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
    }

    fun applyVibration(channel: NotificationChannel) {
        channel.enableVibration(false)
    }

    fun applyBadge(channel: NotificationChannel) {
        channel.setShowBadge(false)
    }

    fun startForegroundCompat(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun registerReceiverCompat(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from the receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }
}
