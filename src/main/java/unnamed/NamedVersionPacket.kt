/*
 * Serializes a version, a name and an optional description. Reading goes through a tag loop that
 * skips unknown tags, so extra fields don't break parsing.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class NamedVersionPacket : PoopSerializable {

    lateinit var version: VersionId
    lateinit var name: String
    var description: String? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeObject(version)
        out.writeString(name)
        // Tag 6 decodes as 6 shr 2 = 1, the description case in readFrom; a null description is
        // simply left out.
        if (description != null) {
            out.writeLong(6L)
            out.writeString(description!!)
        }
        out.writeInt(0)
    }

    @Throws(IOException::class)
    open fun readFrom(input: POOPInput) {
        version = VersionId.parse(input)
        name = input.readString()
        // Optional fields, keyed by tag >> 2, until the end marker
        var token = input.readLong().toInt()
        // Any token from 0 to 3 shifts to 0 and ends the loop.
        while (token shr 2 != 0) {
            when (token shr 2) {
                1 -> description = input.readString()
                else -> input.skipField(token)
            }
            token = input.readLong().toInt()
        }
    }

    companion object {

        @Throws(IOException::class)
        fun parse(input: POOPInput): NamedVersionPacket {
            val vi = NamedVersionPacket()
            vi.readFrom(input)
            return vi
        }
    }
}
