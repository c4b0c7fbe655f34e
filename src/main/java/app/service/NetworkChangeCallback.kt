/*
 * Keeps the VPN service's underlying network in step with the system: an available or changed
 * network becomes the sole underlying network, and a lost one clears the setting by passing null.
 */
package app.service

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.ralratia.vpn.service.V2RayVpnService

internal class NetworkChangeCallback(val service: V2RayVpnService) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        service.setUnderlyingNetworks(arrayOf(network))
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        service.setUnderlyingNetworks(arrayOf(network))
    }

    override fun onLost(network: Network) {
        service.setUnderlyingNetworks(null)
    }
}
