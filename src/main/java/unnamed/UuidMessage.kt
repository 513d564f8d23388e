/*
 * Serializes an optional VersionId under a single tag, ending with a zero. readFrom reads it back,
 * and parse builds a new instance.
 */
package unnamed

import plato.lib.common.POOPInput

open class UuidMessage : PoopSerializable {
	fun getUuid(): VersionId? {
		return uuid
	}

	private var uuid: VersionId? = null
	override fun writeTo(out: PoopOutput) {

		if (uuid != null) {
			out.writeLong(5)
			out.writeWithLength(uuid!!)
		}
		out.writeInt(0)
	}

	fun readFrom(input: POOPInput) {
		while (true) {
			// Tag 5 from writeTo shifts right by two to field 1. The length written by
			// writeWithLength is read and discarded before VersionId.parse.
			val i = input.readLong().toInt()
			val field = i shr 2
			if (field == 0) return
			when (field) {
				1 -> {
					// embedded value is preceded by its length
					input.readLong()
					uuid = VersionId.parse(input)
				}
				else -> input.skip(i)
			}
		}
	}

	companion object {
		fun parse(input: POOPInput): UuidMessage {
			val message = UuidMessage()
			message.readFrom(input)
			return message
		}
	}

}
