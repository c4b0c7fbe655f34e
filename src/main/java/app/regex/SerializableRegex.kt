/*
 * Compiles a regex once into a Serializable holder whose toString gives the source pattern.
 */
package app.regex

import java.io.Serializable
import java.util.regex.Pattern

class SerializableRegex(regex: String) : Serializable {

    val pattern: Pattern = Pattern.compile(regex)

    override fun toString(): String {
        return pattern.toString()
    }
}
