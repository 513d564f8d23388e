/*
 * Abstract entity serialised as a required unique id string, then optional tagged fields, then a
 * zero terminator. write and the instance read mirror each other: a tag's upper bits (tag shr 2)
 * give the field number, so fields may arrive in any order and unknown ones go to
 * handleUnknownTag. The companion read chooses the concrete type from a leading tag, and only 0 is
 * accepted.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

public abstract class NetworkEntity: PoopSerializable {
    public lateinit var networkUniqueId: String
    public var userId: VersionId? = null
    public var nickname: String? = null

    @Throws(IOException::class)
	override fun write(out: PoopOutput) {
        out.writeString(networkUniqueId)

        if (userId != null) {
            // 5 = (1 shl 2) or 1: read shifts it to field 1, then skips one long before parsing
            // the VersionId.
            out.writeLong(5) // tag (1 => 1)
            out.writeWithLength(userId as VersionId)
        }

        if (nickname != null) {
            out.writeLong(10L) // tag (2 => 2)
            out.writeString(nickname as String)
        }

        out.writeInt(0) // no more fields in this object
    }

    @Throws(IOException::class)
	open fun read(input: POOPInput) {
        networkUniqueId = input.readString()

        while (true) {
            val tag = input.readLong().toInt()
            val fieldType = (tag shr 2)
            when(fieldType) {
                0 -> return // reached end of table

                1 -> {
                    input.readLong() // ignored
                    userId = VersionId.parse(input)
                }

                2 -> nickname = input.readString()
                else -> input.handleUnknownTag(tag)
            }
        }
    }

	companion object {
		@Throws(IOException::class)
		fun read(input: POOPInput): NetworkEntity {
			val tag = input.readLong().toInt()
			return when(tag) {
				0 -> EmptyRequest().also { it.read(input) }
				else -> throw POOPInput.UnknownEventException(tag)
			}
		}
	}

}
