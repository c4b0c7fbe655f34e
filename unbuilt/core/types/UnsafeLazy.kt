/*
 * Computes a value once on first access and caches it with no lock or volatile field, then drops
 * the initializer. If the initializer throws, nothing is cached and the next access runs the
 * initializer again.
 */
package core.types

import java.io.Serializable

class UnsafeLazy<out T>(initializer: () -> T) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    private var cachedValue: Any? = UNINITIALIZED_VALUE

    override val value: T
        get() {
            if (cachedValue === UNINITIALIZED_VALUE) {
                cachedValue = initializer!!()
                initializer = null
            }
            @Suppress("UNCHECKED_CAST")
            return cachedValue as T
        }

    override fun isInitialized(): Boolean = cachedValue !== UNINITIALIZED_VALUE

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    // Serialized as its computed value, so no sentinel or initializer is written.
    private fun writeReplace(): Any = lazyOf(value)
}
