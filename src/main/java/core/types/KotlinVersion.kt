/*
 * Stores a three-part version packed into one Int, and orders, compares and hashes versions only
 * through that packed value.
 */
package core.types

class KotlinVersion(
    val major: Int,
    val minor: Int,
    val patch: Int
) : Comparable<KotlinVersion> {

    /**
     * Each part gets one byte, e.g. 1.9.24 packs to 65536 + 2304 + 24 = 67864; any part outside
     * 0..255, such as 256, throws IllegalArgumentException during construction.
     */
    val packedValue = run {
        if (major !in 0..255 || minor !in 0..255 || patch !in 0..255) {
            throw IllegalArgumentException("Version components are out of range: $major.$minor.$patch")
        }
        (major shl 16) + (minor shl 8) + patch
    }

    override fun compareTo(other: KotlinVersion): Int {
        return this.packedValue - other.packedValue
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val otherVersion = other as? KotlinVersion ?: return false
        return this.packedValue == otherVersion.packedValue
    }

    override fun hashCode(): Int = packedValue

    override fun toString(): String = "$major.$minor.$patch"
    
    companion object {
        val CURRENT = KotlinVersion(1, 9, 24)
    }
}
