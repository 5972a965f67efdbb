/*
 * Represents a three-part version whose components are each limited to 0..255, so all three fit
 * into one Int with a byte each. That packed Int alone drives ordering, equality and hashing.
 */
package lang

/**
 * A version which consists of three components: [major], [minor] and [patch].
 */
public class Version(
    major: Int,
    minor: Int,
    patch: Int
): Comparable<Version> {

    val major: Int = major

    val minor: Int = minor

    val patch: Int = patch

    init {
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
    }

    /**
     * For 1.4.10 this is 65536 + 1024 + 10 = 66570.
     */
    private val packed = (major shl 16) + (minor shl 8) + patch

    /**
     * Packed values lie in 0..16777215, so the subtraction cannot overflow.
     */
    public override fun compareTo(other: Version): Int = packed - other.packed

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Version) return false

        return this.packed == other.packed
    }

    override fun hashCode(): Int = packed

    override fun toString(): String = "$major.$minor.$patch"

    public companion object {
        /**
         * The predefined version 1.4.10.
         */
        @JvmField
        public val CURRENT: Version = Version(1, 4, 10)
    }
}
