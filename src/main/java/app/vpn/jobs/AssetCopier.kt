package app.vpn.jobs

import com.ralratia.vpn.ui.MainActivity
import java.io.File
import java.io.FileOutputStream

/**
 * Copies the geosite and geoip files into assetDir once; existing files are kept, and any failure
 * is silently ignored; a file whose copy fails is removed, so the next start copies it again.
 */
internal suspend fun copyAssets(activity: MainActivity, assetDir: String) {
  try {
    val files = arrayOf("geosite.dat", "geoip.dat")
    // A null asset listing ends the copy without error.
    val assets = activity.assets.list("") ?: return
    for (file in assets.filter { it in files }) {
      val target = File(assetDir, file)
      if (!target.exists()) {
        try {
          activity.assets.open(file).use { input -> FileOutputStream(target).use { input.copyTo(it, DEFAULT_BUFFER_SIZE) } }
        } catch (e: Exception) {
          // A partial file would be kept as complete from then on.
          target.delete()
          throw e
        }
      }
    }
  } catch (_: Exception) {}
}
