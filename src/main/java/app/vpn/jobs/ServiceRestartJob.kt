/*
 * Starts V2RayTestService with key 72 and empty content, zeroes the stored test delay of each
 * affiliation entry that decodes, then posts state -1 and starts a new delay test. Errors while
 * starting the service are only printed, so the reset and the test still run.
 */
package app.vpn.jobs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.viewModelScope
import com.ralratia.vpn.service.V2RayTestService
import com.ralratia.vpn.ui.MainActivity
import com.google.gson.Gson
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.MmkvManager

internal suspend fun serviceRestartJob(activity: MainActivity) {
  val viewModel = activity.getViewModel()
    val context = viewModel.getApplication<Application>()
    try {
      val intent = Intent()
      intent.setComponent(ComponentName(context, V2RayTestService::class.java))
      intent.putExtra("key", 72)
      intent.putExtra("content", "" as Serializable)
      context.startService(intent)
    } catch (e: Exception) { e.printStackTrace() }
    // Reset the stored delay of every server before testing again
    MmkvManager.affiliationStorage?.allKeys()?.forEach { guid: String ->
      val aff = MmkvManager.decodeAffiliationInfo(guid)
      // Keys whose info does not decode are left unchanged.
      if (aff != null) {
        aff.testDelayMillis = 0L
        MmkvManager.affiliationStorage?.encode(guid, Gson().toJson(aff))
      }
    }
    viewModel.stateAction.postValue(-1)
    // The test runs on Dispatchers.Default in viewModelScope, so it is cancelled when the view
    // model is cleared.
    viewModel.viewModelScope.launch(Dispatchers.Default) { viewModel.testServerDelays() }
}
