package lang

import java.io.Serializable

/**
 * A discriminated union that encapsulates successful outcome with a value of type [T]
 * or a failure with an arbitrary [Throwable] exception.
 */
internal class Outcome<out T> : Serializable {
    /**
     * failureCause returns the exception only for a Failure; any other value, null included,
     * yields null.
     */
    companion object {
        /**
         * Extracts the cause of a failure or `null` if this instance represents success value.
         */
        @PublishedApi
        internal fun failureCause(o: Any?): Throwable? = when (o) {
                is Failure -> o.exception
                else -> null
            }
    }

    /**
     * @suppress
     */
    internal class Failure internal constructor(
        @JvmField
        internal val exception: Throwable
    ) : Serializable {
        /**
         * Two failures are equal when their exceptions are equal, matching hashCode below.
         */
        override fun equals(other: Any?): Boolean = other is Outcome.Failure && exception == other.exception

        override fun hashCode(): Int = exception.hashCode()

        override fun toString(): String = "Failure($exception)"
    }
}
