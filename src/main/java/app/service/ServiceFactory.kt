/*
 * Builds, per index, the shared objects used by the VPN code: multi-process MMKV stores, a
 * coroutine scope over a ten-thread pool, and a request for unrestricted networks with internet
 * capability. The companion holds one instance per index, and VpnHolder hands these to
 * VpnUtils.createLazy.
 */
package app.service

import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.tencent.mmkv.MMKV
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

// One class serves several lazy initializers; index selects which value invoke() produces.
internal class ServiceFactory(arity: Int, val index: Int) : () -> Any? {
    companion object {
        val mainStore = ServiceFactory(0, 0)
        val settingsStore = ServiceFactory(0, 1)
        val executorService = ServiceFactory(0, 2)
        val networkRequest = ServiceFactory(0, 3)
        val defaultStore = ServiceFactory(0, 4)
    }

    override fun invoke(): Any? {
        // Each call builds a new object, so index 2 creates a fresh ten-thread pool every time.
        // Any index other than 0 to 3, including defaultStore's 4, opens the same SETTING store as
        // index 1.
        return when (index) {
            0 -> MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
            1 -> MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
            2 -> CoroutineScope(Executors.newFixedThreadPool(10).asCoroutineDispatcher())
            3 -> NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .build()
            else -> MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
        }
    }
}
