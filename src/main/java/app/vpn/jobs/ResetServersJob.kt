package app.vpn.jobs

import com.ralratia.vpn.dto.ServerConfig
import com.ralratia.vpn.ui.MainActivity
import com.google.gson.Gson
import storage.SelectionStorage
import storage.ServerStorage

/**
 * Clears all stored servers, settings and affiliation data, then imports the Gson array text in
 * backupUrl and selects the first cached server.
 */
internal suspend fun resetServersJob(activity: MainActivity, backupUrl: String?) {
  ServerStorage.configStorage?.clearAll()
  ServerStorage.settingsStorage?.clearAll()
  ServerStorage.affiliationStorage?.clearAll()
  activity.mainViewModel().reloadServerList()

  var importedCount = 0
  if (backupUrl != null) {
    try {
      val servers = Gson().fromJson(backupUrl, Array<ServerConfig>::class.java)
      for (serverConfig in servers) {
        val configStr = ServerStorage.encodeServerConfig(serverConfig)
        SelectionStorage.storage?.encode("SELECTED_SERVER", configStr)
        importedCount++
      }
    } catch (e: Exception) {
      e.printStackTrace()
      // A parse failure discards the partial count so no extra reload happens.
      importedCount = 0
    }
  }

  if (importedCount > 0) activity.mainViewModel().reloadServerList()
  // With an empty cache nothing is selected.
  if (activity.mainViewModel().serversCache.size > 0) {
    val item = activity.mainViewModel().serversCache[0]
    activity.mainStorage?.encode("SELECTED_SERVER", item.guid)
    activity.mainViewModel().selectedServer().e(item)
  }
}
