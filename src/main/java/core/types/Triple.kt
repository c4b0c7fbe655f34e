/*
 * Holds three typed values as a serializable triple printed as "(first, second, third)".
 */
package core.types

import java.io.Serializable

data class Triple<A, B, C>(
    val first: A,
    val second: B,
    val third: C
): Serializable {

    override fun toString(): String = "($first, $second, $third)"
}
