package lang

/**
 * A value that is computed on its first read.
 */
interface LazyValue<out T> {
    val value: T
}
