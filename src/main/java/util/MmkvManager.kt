package util

import com.google.gson.Gson
import com.ralratia.vpn.dto.ServerAffiliationInfo
import com.ralratia.vpn.dto.ServerConfig
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * The app's MMKV stores: MAIN (the selected server), the server configs with their guids in saved
 * order, the servers' affiliation info (delays) and SETTING.
 */
object MmkvManager {
    private const val KEY_GUIDS = "ANG_CONFIGS"

    /**
     * MULTI_PROCESS_MODE keeps each store consistent when more than one process opens it.
     */
    val mainStorage: MMKV? by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    val serverStorage: MMKV? by lazy { MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE) }
    val affiliationStorage: MMKV? by lazy { MMKV.mmkvWithID("SERVER_AFF", MMKV.MULTI_PROCESS_MODE) }
    val settingsStorage: MMKV? by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    /**
     * When no list has been saved, the result is an empty, mutable list.
     */
    fun decodeServerList(): MutableList<String> =
        serverStorage?.decodeString(KEY_GUIDS)?.let { Gson().fromJson(it, Array<String>::class.java).toMutableList() }
            ?: mutableListOf()

    fun decodeServerConfig(guid: String): ServerConfig? {
        // An empty guid is refused before any read.
        if (guid.isEmpty()) return null
        return serverStorage?.decodeString(guid)?.let { Gson().fromJson(it, ServerConfig::class.java) }
    }

    /**
     * Stores the config under a new guid at the end of the saved order and returns the guid.
     */
    fun encodeServerConfig(config: ServerConfig): String {
        // The new guid is a random UUID with its dashes removed, 32 hex characters.
        val guid = UUID.randomUUID().toString().replace("-", "")
        serverStorage?.encode(guid, Gson().toJson(config))
        // The config is written before its guid joins the list, so every listed guid has a config
        // written first.
        val guids = decodeServerList()
        guids.add(guid)
        serverStorage?.encode(KEY_GUIDS, Gson().toJson(guids))
        return guid
    }

    fun decodeAffiliationInfo(guid: String): ServerAffiliationInfo? =
        affiliationStorage?.decodeString(guid)?.let { Gson().fromJson(it, ServerAffiliationInfo::class.java) }
}
