/*
 * Writes and reads a group text payload; reading takes the text first, skips tagged data until a
 * zero tag, then hands off to the parent class.
 */
package unnamed

import plato.lib.common.POOPInput

open class GroupTextPacket : SenderMessage() {
	lateinit var text: String

	override fun writeTo(out: PoopOutput) {
		out.writeLong(51L)
		out.writeString(text)
		out.writeInt(0)
		super.writeTo(out)
	}

	override fun read(input: POOPInput) {
		text = input.readString()
		var tag = input.readLong()
		while (tag.toInt() != 0) {
				input.skip(tag.toInt())
				tag = input.readLong()
		}
		super.read(input)
	}

	companion object {

	}
}
