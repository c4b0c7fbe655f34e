/*
 * Wipes three storages and reloads the list before importing, so the import starts from an empty
 * cache. The list is reloaded a second time only if at least one config was encoded, and the
 * server that ends up first in the cache is selected.
 */
package app.vpn.jobs

import com.ralratia.vpn.dto.ServerConfig
import com.ralratia.vpn.ui.MainActivity
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import util.MmkvManager

/**
 * Clears all stored servers, settings and affiliation data, then imports the Gson array text in
 * serversJson and selects the first cached server.
 */
internal suspend fun resetServersJob(activity: MainActivity, serversJson: String?) {
  MmkvManager.serverStorage?.clearAll()
  MmkvManager.settingsStorage?.clearAll()
  MmkvManager.affiliationStorage?.clearAll()
  activity.getViewModel().reloadServerList()

  var importedCount = 0
  // A null serversJson skips the import, so only the clearing and the selection run.
  if (serversJson != null) {
    try {
      val servers = Gson().fromJson(serversJson, Array<ServerConfig>::class.java)
      for (serverConfig in servers) {
        val configStr = MmkvManager.encodeServerConfig(serverConfig)
        MmkvManager.mainStorage?.encode("SELECTED_SERVER", configStr)
        importedCount++
      }
    } catch (e: Exception) {
      e.printStackTrace()
      // Any parse or encode failure sets the count back to 0, so entries encoded before the
      // failure do not trigger a reload here.
      importedCount = 0
    }
  }

  if (importedCount > 0) activity.getViewModel().reloadServerList()
  // With an empty cache nothing is selected.
  if (activity.getViewModel().serversCache.size > 0) {
    val item = activity.getViewModel().serversCache[0]
    (activity.mainStore.value as MMKV?)?.encode("SELECTED_SERVER", item.guid)
    activity.getViewModel().selectedServer.postValue(item)
  }
}
