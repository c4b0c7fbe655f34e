/*
 * Computes a value once on first access and caches it, using double-checked locking on the
 * instance itself so that concurrent first readers run the initializer only once. The volatile
 * cachedValue gives a lock-free path after publication, and the initializer is dropped once it has
 * run. If the initializer throws, nothing is cached and the initializer is kept, so the next
 * access retries.
 */
package core.types

import java.io.Serializable

class SynchronizedLazy<out T>(initializer: () -> T) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    @Volatile private var cachedValue: Any? = UNINITIALIZED_VALUE
    private val lock = this

    override val value: T
        get() {
            val _v1 = cachedValue
            if (_v1 !== UNINITIALIZED_VALUE) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                val _v2 = cachedValue
                if (_v2 !== UNINITIALIZED_VALUE) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    val typedValue = initializer!!()
                    cachedValue = typedValue
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = cachedValue !== UNINITIALIZED_VALUE

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    // Serialized as its computed value, so no sentinel or initializer is written.
    private fun writeReplace(): Any = lazyOf(value)

}
