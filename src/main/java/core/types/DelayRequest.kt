/*
 * Holds two nullable values as a serializable pair printed as "(first, second)".
 */
package core.types

import java.io.Serializable

data class DelayRequest(@JvmField val first: Any?, @JvmField val second: Any?) : Serializable {

    override fun toString(): String = "($first, $second)"
}
