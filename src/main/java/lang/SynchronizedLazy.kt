/*
 * Computes a value at most once, on first access, and caches it using double-checked locking. A
 * volatile read returns an already cached value without locking. Otherwise the caller's lock or
 * the instance is taken, the cache is checked again and, if it is still unset, the initializer
 * runs. The initializer is then dropped so anything it captured can be collected.
 */
package lang

import java.io.Serializable

class SynchronizedLazy<out T>(

    private var initializer: (() -> T)?,

    lock: Any? = null

) : LazyValue<T>, Serializable {

    @Volatile private var cachedValue: Any? = Uninitialized

    // The caller's lock, else the instance itself.
    private val lockOr: Any = lock ?: this

    override val value: T get() {
        val currentValue = cachedValue
        return when {
            currentValue !== Uninitialized -> {
                @Suppress("UNCHECKED_CAST")
                (currentValue as T)
            }
            else -> synchronized(lockOr) {
                cachedValue.let { lockedValue ->
                    when {
                        lockedValue === Uninitialized -> {
                            // If the initializer throws, cachedValue stays Uninitialized and the
                            // next access retries it.
                            cachedValue = initializer!!.invoke()
                            initializer = null
                            @Suppress("UNCHECKED_CAST")
                            cachedValue as T
                        }
                        else -> {
                            @Suppress("UNCHECKED_CAST")
                            lockedValue as T
                        }
                    }
                }
            }
        }
    }

    override fun toString(): String = when {
        // Only an already cached value is printed, so toString never triggers initialization.
        cachedValue !== Uninitialized -> value.toString()
        else -> "Lazy value not initialized yet."
    }
}
