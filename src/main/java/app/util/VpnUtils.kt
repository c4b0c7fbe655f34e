package app.util

import android.content.Context
import messaging.MessageUtil
import java.io.Closeable
import java.io.Serializable

object VpnUtils {
    /**
     * Tells the activity: a message on the activity action.
     */
    @JvmStatic
    fun sendMessage(service: Context, code: Int, content: Serializable) {
        MessageUtil.sendMessage(service, "com.ralratia.vpn.action.activity", code, content)
    }

    /**
     * By default lazy is synchronized, so the initializer runs at most once even across threads.
     */
    fun createLazy(initializer: () -> Any?): Lazy<Any?> = lazy(initializer)

    /**
     * Closes after a block; a failure while closing is added to the block's own failure.
     */
    @JvmStatic
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        if (closeable == null) return
        // With no earlier failure, an error from close propagates as it is.
        if (cause == null) {
            closeable.close()
            return
        }
        try {
            closeable.close()
        } catch (e: Throwable) {
            // The block's failure stays the one thrown; the close error is attached to it as
            // suppressed.
            cause.addSuppressed(e)
        }
    }
}
