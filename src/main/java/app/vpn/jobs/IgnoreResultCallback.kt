/*
 * A Boolean callback that discards its value, for callers that need one.
 */
package app.vpn.jobs

internal object IgnoreResultCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {}
}
