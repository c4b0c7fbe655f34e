package messaging

import android.content.Context
import android.content.Intent
import java.io.Serializable

object MessageUtil {
    /**
     * Broadcasts a message code with its content on the action, to this app's own receivers only.
     */
    fun sendMessage(context: Context, action: String, code: Int, content: Serializable) {
        try {
            val intent = Intent(action)
            intent.setPackage(context.packageName)
            intent.putExtra("key", code)
            // Receivers read the content back with getSerializableExtra and cast it to the type
            // they expect.
            intent.putExtra("content", content)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
