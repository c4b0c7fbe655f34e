/*
 * Posts the cache entry from a shared Ref holder to the view model's selectedServer and drops the
 * paired delay. It does nothing while the holder is still null.
 */
package app.vpn.jobs

import com.ralratia.vpn.dto.ServersCache
import com.ralratia.vpn.ui.MainActivity
import kotlin.jvm.internal.Ref

internal fun updateServerCache(holder: Ref.ObjectRef<Pair<ServersCache, Long?>?>, activity: MainActivity) {
    val best = holder.element

    if (best != null) {
        val data = best.first
        activity.getViewModel().selectedServer.postValue(data)
    }
}
