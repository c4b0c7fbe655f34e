package com.ralratia.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The VPN device for Robolectric runs: Robolectric's VpnService.Builder cannot build an interface,
 * so this records the configuration the app gives and establishes one end of a pipe.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    /**
     * The real builder is returned from each call, so the app's chained calls keep working.
     */
    @RealObject
    lateinit var builder: VpnService.Builder

    val addresses = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses.add("$address/$prefixLength")
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        allowedApps.add(packageName)
        return builder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowedApps.add(packageName)
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Set only here, so last is the builder whose configuration became an interface.
        last = this
        // The read side of a new pipe stands as the interface; the write side is not kept.
        return ParcelFileDescriptor.createPipe()[0]
    }

    companion object {
        /** The builder whose interface was established last. */
        var last: ShadowVpnServiceBuilder? = null
    }
}

/**
 * The system side of the VPN for Robolectric runs: records the networks the service follows.
 */
@Implements(VpnService::class)
class ShadowVpnDevice : org.robolectric.shadows.ShadowVpnService() {
    /**
     * Null when nothing was set or the networks were cleared.
     */
    var underlyingNetworks: Array<android.net.Network>? = null

    @Implementation
    fun setUnderlyingNetworks(networks: Array<android.net.Network>?): Boolean {
        underlyingNetworks = networks
        // Always reports success.
        return true
    }
}
