package lang

import java.io.Serializable

/**
 * Represents a generic pair of two values.
 *
 * There is no meaning attached to values in this class, it can be used for any purpose.
 * Tuple exhibits value semantics, i.e. two tuples are equal if both components are equal.
 *
 * @param first First value.
 * @param second Second value.
 */
public class Tuple<A, B>(public val first: A, public val second: B) : Serializable {

    /**
     * Returns string representation of the [Tuple] including its [first] and [second] values.
     */
    override fun toString(): String = "($first, $second)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any Tuple matches regardless of type arguments, and components are compared with equals.
        return other is Tuple<*, *>
                && first == other.first
                && second == other.second
    }

    override fun hashCode(): Int {
        // A null component hashes as 0; components hashing to 1 and 2 give 1 * 31 + 2 = 33.
        return (first?.hashCode() ?: 0) * 31 + (second?.hashCode() ?: 0)
    }
}
