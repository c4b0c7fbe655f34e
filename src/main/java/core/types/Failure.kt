/*
 * Wraps a Throwable in a serializable value whose equality, hash and text all come from that
 * exception.
 */
package core.types

import java.io.Serializable

class Failure(
    val exception: Throwable
) : Serializable {

    override fun equals(other: Any?): Boolean =
        other is Failure && exception == other.exception

    override fun hashCode(): Int =
        exception.hashCode()

    override fun toString(): String =
        "Failure($exception)"
}
