package viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.ralratia.vpn.dto.ServerAffiliationInfo
import com.ralratia.vpn.dto.ServersCache
import com.ralratia.vpn.service.V2RayTestService
import com.tencent.mmkv.MMKV
import core.types.DelayRequest
import util.MmkvManager

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val mainStorage: MMKV? get() = MmkvManager.mainStorage

    val serversCache = mutableListOf<ServersCache>()

    /** A row to redraw, -1 for every row. */
    val stateAction = MutableLiveData<Int>()
    /** The live connection's test text. */
    val statsAction = MutableLiveData<String>()
    val isRunning = MutableLiveData<Boolean>()
    val selectedServer = MutableLiveData<ServersCache>()
    /** Traffic as "up|down" bytes. */
    val messageAction = MutableLiveData<String>()
    /** The number of servers in the list. */
    val updateListAction = MutableLiveData<Int>()

    /**
     * Reads the stored servers in their saved order.
     */
    fun reloadServerList() {
        // The list is cleared first, so a reload replaces the entries rather than adding to them.
        serversCache.clear()
        for (guid in MmkvManager.decodeServerList()) {
            // A guid listed without a stored config is skipped.
            val config = MmkvManager.decodeServerConfig(guid) ?: continue
            serversCache.add(ServersCache(guid, config))
        }
        // postValue lets the reload run off the main thread; observers get the count later.
        updateListAction.postValue(serversCache.size)
    }

    /**
     * Returns -1 when the guid is not in the list, and stateAction reads -1 as every row.
     */
    fun getPosition(guid: String): Int = serversCache.indexOfFirst { it.guid == guid }

    /**
     * Asks the test service to measure each stored server; the auto entry has no link of its own.
     */
    fun testServerDelays() {
        val context = getApplication<Application>()
        for (guid in MmkvManager.decodeServerList()) {
            val config = MmkvManager.decodeServerConfig(guid) ?: continue
            // The auto entry has no link of its own, so there is nothing to measure.
            if (config.auto) continue
            val intent = Intent()
            intent.setComponent(ComponentName(context, V2RayTestService::class.java))
            intent.putExtra("key", 7)
            intent.putExtra("content", DelayRequest(guid, config.link))
            // One start per server; the test service queues the requests on its single thread.
            context.startService(intent)
        }
    }

    /**
     * Turns what the services send on the activity action into the values above.
     */
    val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                // 11 and 31 mean running; 12, 32 and 41 mean stopped, and 41 is what
                // stopVpnService sends.
                11, 31 -> isRunning.value = true
                12, 32, 41 -> isRunning.value = false
                61 -> statsAction.value = intent.getSerializableExtra("content") as String
                71 -> {
                    val result = intent.getSerializableExtra("content") as DelayRequest
                    val guid = result.first as String
                    val info = MmkvManager.decodeAffiliationInfo(guid) ?: ServerAffiliationInfo()
                    // Only the delay is replaced; any other stored fields of the info are kept.
                    info.testDelayMillis = result.second as Long
                    MmkvManager.affiliationStorage?.encode(guid, Gson().toJson(info))
                    // If the server has left the list this is -1, which redraws every row.
                    stateAction.value = getPosition(guid)
                }
                73 -> messageAction.value = intent.getSerializableExtra("content") as String
            }
        }
    }
}
