/*
 * Measures the outbound delay for one cached server and returns it paired with the cache entry. A
 * null delay means the entry was skipped because it has no decodable config or auto is set. A
 * delay of -1 means the measurement threw.
 */
package app.vpn.jobs

import android.content.Context
import com.ralratia.vpn.dto.ServersCache
import libv2ray.Libv2ray
import com.ralratia.vpn.dto.LinkInfo
import util.MmkvManager

internal fun measureServerDelay(context: Context, cache: ServersCache): Pair<ServersCache, Long?> {
    val guid = cache.guid

    val info = try {
        val config = MmkvManager.decodeServerConfig(guid)
        // A missing config becomes an invalid LinkInfo instead of an exception.
        if (config == null) LinkInfo(0L, false) else LinkInfo(config.link, true)
    } catch (e: Exception) {
        e.printStackTrace()
        LinkInfo(0L, false)
    }

    if (!info.isValid || cache.config.auto) return Pair(cache, null)

    val time = try {
        // A thrown exception from the native call is turned into -1 below rather than propagated.
        Libv2ray.measureOutboundDelay(info.link)
    } catch (e: Exception) {
        e.toString()
        -1L
    }

    return Pair(cache, time)
}
