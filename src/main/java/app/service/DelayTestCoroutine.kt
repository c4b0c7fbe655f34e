/*
 * Measures the core's delay and sends the localized result to the current VPN service as message
 * 61, doing nothing when there is no current service.
 */
package app.service

import kotlinx.coroutines.CoroutineScope
import app.util.VpnUtils
import com.ralratia.vpn.R
import com.ralratia.vpn.service.V2RayVpnService

internal class DelayTestCoroutine : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val svc = (VpnHolder.currentService ?: return) as V2RayVpnService
        // The value -1 marks failure and picks the error string; it stays -1 when the core isn't
        // running, and error is then left empty.
        var delay = -1L
        var error = ""

        if (VpnHolder.v2RayPoint.isRunning) {
            try {
                delay = VpnHolder.v2RayPoint.measureDelay()
            } catch (e: Exception) {
                e.toString()

                delay = -1L
                error = if (e.message == null) {
                    "empty message"
                } else {
                    // Keeps the text after the first quote-colon pair; if that separator is
                    // absent, substringAfter returns the whole message.
                    e.message!!.substringAfter("\":")
                }
            }
        }

        val result = if (delay == -1L) {
            svc.getString(R.string.connection_test_error, error)
        } else {
            svc.getString(R.string.connection_test_available, delay)
        }

        VpnUtils.sendMessage(
            svc,
            61,
            result
        )
    }
}
