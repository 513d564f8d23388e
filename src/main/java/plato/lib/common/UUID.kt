package plato.lib.common

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.security.SecureRandom
import unnamed.VersionId

/**
 * A 128-bit id in two halves. On the wire it is a VersionId: upper is its major and lower its
 * minor half.
 */
class UUID() : Serializable, Parcelable, Comparable<UUID> {
    @JvmField var upper: Long = 0
    @JvmField var lower: Long = 0

    constructor(upper: Long, lower: Long) : this() {
        this.upper = upper
        this.lower = lower
    }

    constructor(version: VersionId) : this(version.major, version.minor)

    override fun equals(other: Any?) = other is UUID && other.upper == upper && other.lower == lower

    override fun hashCode() = (upper xor lower).let { (it xor (it ushr 32)).toInt() }

    override fun compareTo(other: UUID): Int =
        if (upper != other.upper) upper.compareTo(other.upper) else lower.compareTo(other.lower)

    override fun toString() = java.util.UUID(upper, lower).toString()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(upper)
        dest.writeLong(lower)
    }

    companion object {
        private const val serialVersionUID = 1L
        private val random = SecureRandom()

        @JvmField
        val CREATOR = object : Parcelable.Creator<UUID> {
            override fun createFromParcel(source: Parcel) = UUID(source.readLong(), source.readLong())
            override fun newArray(size: Int) = arrayOfNulls<UUID>(size)
        }

        /**
         * Reads both the standard 8-4-4-4-12 form and the short "upper-lower" hex form; any other
         * text, such as the fixed account names "plato" and "platobot", names the id made from its
         * bytes, the same on every run.
         */
        @JvmStatic
        fun parse(text: String): UUID {
            val parts = text.split('-')
            val id = when (parts.size) {
                2 -> return UUID(java.lang.Long.parseUnsignedLong(parts[0], 16), java.lang.Long.parseUnsignedLong(parts[1], 16))
                5 -> java.util.UUID.fromString(text)
                else -> java.util.UUID.nameUUIDFromBytes(text.toByteArray(Charsets.UTF_8))
            }
            return UUID(id.mostSignificantBits, id.leastSignificantBits)
        }

        @JvmStatic fun fromString(text: String) = parse(text)
        @JvmStatic fun b(text: String) = parse(text)
        @JvmStatic fun parseNullable(text: String?) = text?.let { parse(it) }

        @JvmStatic fun parse(input: POOPInput) = read(input)

        @JvmStatic fun read(input: POOPInput) = UUID(VersionId.parse(input))

        @JvmStatic fun randomUUID() = UUID(random.nextLong(), random.nextLong())
        @JvmStatic fun random() = randomUUID()
        @JvmStatic fun generate() = randomUUID()
    }
}
