/*
 * Adapts a plain function to a LiveData Observer and forwards each change to it. Two wrappers
 * compare equal when they wrap equal functions.
 */
package app.vpn.jobs

import androidx.lifecycle.Observer

class LiveDataObserver(private val function: Function1<Any?, Unit>) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        var flagDetect = false

        return if (other is Observer<*>) {
            // Any other Observer type compares unequal.
            if ((other is LiveDataObserver)) flagDetect = function == other.function
            flagDetect
        } else false
    }

    /**
     * Hashes the wrapped function, which keeps it consistent with equals.
     */
    override fun hashCode(): Int = function.hashCode()
}
