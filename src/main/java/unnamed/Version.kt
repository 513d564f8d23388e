/*
 * Packs a major.minor.patch version, each part from 0 to 255, into one Int. Equality, hashing and
 * ordering all use only that packed value. E.g. 1.3.72 packs to 65536 + 768 + 72 = 66376.
 */
package unnamed

class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {
    val packed: Int

    fun pack(major: Int, minor: Int, patch: Int): Int {
        // Any part outside 0..255 throws, so construction fails for such versions.
        if (major < 0 || major > 255 || minor < 0 || minor > 255 || patch < 0 || patch > 255) {
            throw IllegalArgumentException("Version components are out of range: $major.$minor.$patch")
        }
        val packed = major shl 16
        return packed + (minor shl 8) + patch
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Version) {
            return false
        }
        val bVersion:Version = other
        return packed == bVersion.packed
    }

    override fun hashCode(): Int {
        return packed
    }

    override fun toString(): String {
        return "" + major + "." + minor + "." + patch
    }

    override fun compareTo(other: Version): Int {
        // Packed values stay below 2^24, so this difference cannot overflow; its sign gives the
        // order.
        return packed - other.packed
    }

    companion object {
        val CURRENT = Version(1, 3, 72)
    }

    init {
        // Runs at construction, so an out-of-range version fails when it is created.
        packed = pack(major, minor, patch)
    }
}
