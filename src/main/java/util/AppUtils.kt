package util

import android.content.Context

/**
 * getExternalFilesDir returns null when shared storage is unavailable, and the private app dir is
 * used then.
 */
object AppUtils {
    /**
     * The folder the engine reads its geo files from; it is created when missing.
     */
    fun userAssetPath(context: Context): String =
        (context.getExternalFilesDir("assets") ?: context.getDir("assets", Context.MODE_PRIVATE)).absolutePath
}
