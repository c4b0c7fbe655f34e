/*
 * A no-argument function whose mode picks its value: mode 0 yields the service's
 * ConnectivityManager, and any other mode yields a NetworkChangeCallback bound to that service.
 */
package app.service

import android.content.Context
import android.net.ConnectivityManager
import com.ralratia.vpn.service.V2RayVpnService

internal class ConnectivityManagerFactory(val service: V2RayVpnService, val mode: Int) :
    () -> Any? {
    override fun invoke(): Any {
        return when (mode) {
            0 -> service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            else -> NetworkChangeCallback(service)
        }
    }
}
