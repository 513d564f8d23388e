/*
 * Room update with a required timestamp and an optional group id and sequence. writeTo and read
 * use the same field numbers, and read accepts the optional fields in either order.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

public class RoomUpdate: BaseMessage() {
	public var groupId: VersionId? = null
	public var timestamp: Long = -1
	public var sequence: Long = -1

	@Throws(IOException::class)
	override fun writeTo(out: PoopOutput) {
		out.writeLong(14)

		out.writeLong(timestamp)

		if ((groupId != null)) {
			out.writeLong(9) // tag (2 => 1)

			out.writeWithLength(groupId as VersionId)

		}

		// -1 means unset and leaves the field out; read keeps -1 when the field is absent.
		if (sequence != -1L) {
			out.writeLong(4) // tag (1 => 0)

			out.writeLong(sequence)
		}

		out.writeInt(0) // no more fields in this object

		super.writeTo(out)
	}

	@Throws(IOException::class)
	override fun read(input: POOPInput) {
		timestamp = input.readLong()

		loop@ while (true) {
			val tag = input.readLong().toInt()
			// For example, tag 9 shr 2 = 2 selects groupId; tags 0 to 3 all end the table.
			val fieldType = (tag shr 2)
			when (fieldType) {
				0 -> break@loop // reached end of table


				1 -> sequence = input.readLong()

				2 -> {
					input.readLong() // ignored

					groupId = VersionId.parse(input)
				}
				else -> input.handleUnknownTag(tag)
			}
		}

		super.read(input)
	}

	companion object

}
