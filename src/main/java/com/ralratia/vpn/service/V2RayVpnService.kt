/*
 * Runs the VPN. onCreate makes this service VpnHolder's current one and requests a network, and
 * each start command asks VpnHolder to start the connection. setupVpn builds the tunnel interface
 * and passes its descriptor to SocketSendCoroutine along with a socket path in filesDir.
 * stopVpnService undoes the running parts: the notification, the engine loop, the receiver and the
 * network callback. When forced, it also closes the interface and stops the service.
 */
package com.ralratia.vpn.service

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.service.ConnectivityManagerFactory
import app.service.ServiceControl
import app.service.ServiceFactory
import app.service.SocketSendCoroutine
import app.service.StopLoopCoroutine
import app.service.VpnHolder
import app.util.VpnUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import util.PrefUtils
import java.io.File

/**
 * The VPN service: the engine loop runs while it is current in VpnHolder.
 */
class V2RayVpnService : VpnService(), ServiceControl {
    private var vpnInterface: ParcelFileDescriptor? = null

    /**
     * Both delegates come from ConnectivityManagerFactory with selector 0 or 1; onCreate casts the
     * first to ConnectivityManager and the second to its NetworkCallback. Being lazy, they are
     * built on first use, after the service has a context.
     */
    private val connectivity by lazy(ConnectivityManagerFactory(this, 0))

    private val networkCallback by lazy(ConnectivityManagerFactory(this, 1))

    override fun onCreate() {
        super.onCreate()
        VpnHolder.currentService = this
        // The VPN's traffic follows whichever network is available.
        (connectivity as ConnectivityManager).requestNetwork(
            ServiceFactory.networkRequest() as NetworkRequest,
            networkCallback as ConnectivityManager.NetworkCallback
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        VpnHolder.startVpnConnection()
        // START_STICKY asks the system to recreate the service after it is killed, and then
        // onStartCommand runs again with a null intent.
        return START_STICKY
    }

    override fun onRevoke() {
        // The system calls this when the VPN permission is withdrawn or another VPN takes over, so
        // the stop is forced.
        stopVpn(true)
    }

    /**
     * Builds the VPN interface; the per-app list saved by the version check either bypasses its
     * apps or proxies only them. The descriptor goes on to the engine's forwarder.
     */
    fun setupVpn() {
        val builder = Builder()
        builder.setMtu(1500)
        builder.addAddress("26.26.26.1", 30)
        builder.addRoute("0.0.0.0", 0)
        builder.addDnsServer("1.1.1.1")
        val prefs = PrefUtils.defaultPrefs(this)
        // Applies only when per-app proxy is on. The bypass flag picks one mode for the whole set,
        // because a Builder cannot mix allowed and disallowed apps.
        if (prefs.getBoolean("pref_per_app_proxy", false)) {
            val bypass = prefs.getBoolean("pref_bypass_apps", false)
            prefs.getStringSet("pref_per_app_proxy_set", null)?.forEach { app ->
                try {
                    // The Builder throws NameNotFoundException for a package that is not
                    // installed; catching it skips that app so the rest of the list still applies.
                    if (bypass) builder.addDisallowedApplication(app) else builder.addAllowedApplication(app)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.toString()
                }
            }
        }
        // The session name is shown in the system's VPN settings; it is empty when no server is
        // selected.
        builder.setSession(VpnHolder.selectedServer?.name ?: "")
        // Closing the previous interface first means a second setupVpn replaces the tunnel instead
        // of keeping two descriptors open.
        vpnInterface?.close()
        val descriptor = builder.establish()!!
        vpnInterface = descriptor
        val socketPath = File(filesDir, "sock_path").absolutePath
        // The coroutine gets the raw descriptor, so vpnInterface must stay open while it runs;
        // only a forced stop closes it.
        GlobalScope.launch(Dispatchers.IO, block = SocketSendCoroutine(this, socketPath, descriptor.fileDescriptor, null) as suspend CoroutineScope.() -> Unit)
    }

    fun stopVpn(force: Boolean) = stopVpnService(force)

    /**
     * Stops the engine loop, the notification and, when forced, the service, and tells the
     * activity (41).
     */
    fun stopVpnService(force: Boolean) {
        VpnHolder.stopForegroundNotification()
        // The engine loop is stopped on the IO dispatcher, so this method returns before the stop
        // has finished.
        GlobalScope.launch(Dispatchers.IO, block = StopLoopCoroutine(2, null) as suspend CoroutineScope.() -> Unit)
        // Code 41 makes MainViewModel set isRunning to false.
        VpnUtils.sendMessage(this, 41, "")
        try {
            // This throws if the receiver is not registered, for example on a second stop; the
            // catch lets the rest of the shutdown go on.
            unregisterReceiver(VpnHolder.networkReceiver)
        } catch (e: Exception) {
            e.toString()
        }
        try {
            (connectivity as ConnectivityManager).unregisterNetworkCallback(networkCallback as ConnectivityManager.NetworkCallback)
        } catch (e: Exception) {
            e.toString()
        }
        // An unforced stop keeps the service and its interface alive, so setupVpn can build the
        // tunnel again.
        if (force) {
            vpnInterface?.close()
            vpnInterface = null
            stopSelf()
        }
    }
}
