/*
 * Holds process-wide state for the VPN service: the running ServiceControl, the V2RayPoint core,
 * the foreground notification and the MMKV stores. startVpnService launches the service. Once
 * currentService is set, startVpnConnection shows the notification, reads the selected server from
 * the MAIN store, registers networkReceiver, sets the link id and runs the core loop, then reports
 * message 31 or 32. restart stops the loop and unregisters the receiver before connecting again.
 * Methods that need the service return early while currentService is null.
 */
package app.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.compat.CompatHelper
import androidx.core.app.NotificationCompat
import app.util.VpnUtils
import app.vpn.V2RayBridge
import com.ralratia.vpn.R
import com.ralratia.vpn.dto.LinkInfo
import com.ralratia.vpn.dto.ServerConfig
import com.ralratia.vpn.service.V2RayVpnService
import com.ralratia.vpn.ui.MainActivity
import com.tencent.mmkv.MMKV
import util.MmkvManager
import libv2ray.Libv2ray
import libv2ray.V2RayPoint

internal object VpnHolder {
    /**
     * Cast to V2RayVpnService wherever it is used, so a value of another ServiceControl type makes
     * those casts throw.
     */
    var currentService: ServiceControl? = null

    /**
     * Fetched from the service and cached the first time a channel is created.
     */
    var notificationManager: NotificationManager? = null

    /**
     * Builder of the notification currently shown; stopForegroundNotification sets it to null and
     * reads null as "nothing shown".
     */
    var foregroundNotification: NotificationCompat.Builder? = null

    /**
     * Created once per process; the flag passed is true on API 25 and later.
     */
    val v2RayPoint: V2RayPoint =
        Libv2ray.newV2RayPoint(V2RayBridge(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)

    /**
     * A single instance is both registered and unregistered, because unregisterReceiver only
     * accepts the object that was registered.
     */
    val networkReceiver = VpnBroadcastReceiver()

    val mainStoreLazy =
        VpnUtils.createLazy(ServiceFactory.mainStore)

    val settingsStoreLazy =
        VpnUtils.createLazy(ServiceFactory.settingsStore)

    /**
     * The server last started; its name titles the notification, which shows "Connected" while
     * this is null.
     */
    var selectedServer: ServerConfig? = null

    fun stopForegroundNotification() {
        val svc = (currentService ?: return) as V2RayVpnService

        // With nothing shown, a notification is posted first, so stopForeground follows a
        // startForeground call.
        if (foregroundNotification == null) {
            showForegroundNotification()
        }

        // Passing true also removes the notification; clearing the builder then records that none
        // is shown.
        svc.stopForeground(true)
        foregroundNotification = null
    }

    fun showForegroundNotification() {
        val svc = (currentService ?: return) as V2RayVpnService

        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is added only from API 23,
        // where it exists.
        val contentIntent = PendingIntent.getActivity(
            svc,
            0,
            Intent(svc, MainActivity::class.java),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else PendingIntent.FLAG_UPDATE_CURRENT
        )

        PendingIntent.getBroadcast(
            svc,
            1,
            Intent(
                "com.ralratia.vpn.action.service"
            ).setPackage(
                "com.ralratia.vpn"
            ).putExtra(
                "key", 4
            ),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else PendingIntent.FLAG_UPDATE_CURRENT
        )

        val text: String

        // From API 26 a notification needs a channel, so the group and channel are set up through
        // CompatHelper and registered before the builder uses text as the channel id; older
        // versions get an empty id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            text = "Acme_CH_ID"

            CompatHelper.createGroup()
            val channel = CompatHelper.buildChannel()
            CompatHelper.configure(channel)
            CompatHelper.applyVibration(channel)
            CompatHelper.applyBadge(channel)

            // Reuses the cached manager, or fetches it from the service and caches it.
            val nm = notificationManager
                ?: (svc.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).also {
                    notificationManager = it
                }

            nm.createNotificationChannel(channel)

        } else text = ""

        val notification =
            NotificationCompat.Builder(
                svc, text
            )

        notification.setSmallIcon(R.drawable.service_action_icon)

        notification.setContentTitle(
                selectedServer?.name ?: "Connected"
            )
        notification.setPriority(NotificationCompat.PRIORITY_MIN)
        notification.setOngoing(true)
        notification.setShowWhen(false)
        notification.setOnlyAlertOnce(true)

        notification.setContentIntent(contentIntent)

        foregroundNotification = notification
        // Id 1 is reused on each call, so a repeated call replaces the shown notification instead
        // of adding another.
        svc.startForeground(1, notification.build())
    }

    fun startVpnService(context: Context) {
        try {
            // From API 26 CompatHelper starts the service; any Throwable is printed and not
            // rethrown.
            val intent = Intent(
                context.applicationContext,
                V2RayVpnService::class.java
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CompatHelper.startForegroundCompat(context, intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun restart() {
        // Stops the running loop, then connects again with the stored server; the receiver is
        // registered again by that start.
        try {
            // Both steps share one try: a throw from stopLoop skips the unregister, and either
            // failure is swallowed before reconnecting.
            v2RayPoint.stopLoop()
            (currentService as V2RayVpnService?)?.unregisterReceiver(networkReceiver)
        } catch (e: Exception) {
            e.toString()
        }
        // Reconnects only if isRunning is now false, because startVpnConnection does nothing else
        // while the core runs.
        startVpnConnection()
    }

    fun startVpnConnection() {
        // Shown before the server lookup, so the notification appears even when no server is
        // stored and the method returns early.
        showForegroundNotification()

        val svc = (currentService ?: return) as V2RayVpnService

        // Returns with nothing started when the MAIN store lacks SELECTED_SERVER or the entry
        // fails to decode.
        val serverJson = (mainStoreLazy.value as MMKV?)?.decodeString("SELECTED_SERVER") ?: return
        val serverConfig = MmkvManager.decodeServerConfig(serverJson) ?: return

        // A core that is already running is left alone, with no receiver registered and no message
        // sent.
        if (!v2RayPoint.isRunning) {
            // The stored server is parsed again to obtain its link id.
            val configParam = try {
                val parsed = MmkvManager.decodeServerConfig(serverJson)
                if (parsed == null) {
                    LinkInfo(0L, false)
                } else {
                    LinkInfo(parsed.link, true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LinkInfo(0L, false)
            }

            // The result is invalid only when the second decode gives null or throws, so link 0
            // never reaches setLinkId.
            if (!configParam.isValid) return

            try {
                // Listens for the app's own service action plus the screen-on, screen-off and
                // user-present broadcasts.
                val filter = IntentFilter("com.ralratia.vpn.action.service")
                filter.addAction(Intent.ACTION_SCREEN_ON)
                filter.addAction(Intent.ACTION_SCREEN_OFF)
                filter.addAction(Intent.ACTION_USER_PRESENT)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    CompatHelper.registerReceiverCompat(
                        svc,
                        networkReceiver,
                        filter
                    )
                } else {
                    svc.registerReceiver(networkReceiver, filter)
                }
            } catch (e: Exception) {
                e.toString()
            }
            v2RayPoint.setLinkId(configParam.link)

            // Set before runLoop and kept even if the loop fails to start.
            VpnHolder.selectedServer = serverConfig

            try {
                // Passes pref_prefer_ipv6 from the SETTING store, or false when it is unset or the
                // store is null.
                val preferIpv6 = (settingsStoreLazy.value as MMKV?)?.decodeBool("pref_prefer_ipv6") ?: false
                v2RayPoint.runLoop(preferIpv6)
            } catch (e: Exception) {
                e.toString()
            }

            // The outcome is read from isRunning because runLoop's exceptions are swallowed:
            // success sends 31 and refreshes the notification, and failure sends 32 and removes
            // it.
            if (v2RayPoint.isRunning) {
                VpnUtils.sendMessage(svc, 31, "")
                showForegroundNotification()
            } else {
                VpnUtils.sendMessage(svc, 32, "")
                stopForegroundNotification()
            }
        }
    }
}
