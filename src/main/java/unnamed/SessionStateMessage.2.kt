package unnamed

import plato.lib.common.POOPInput

open class SessionStateMessage : BaseMessage() {
	lateinit var state: ByteArray
	lateinit var game: IdTimestampMessage
	var participants: Array<UuidMessage> = arrayOf()
	lateinit var psessionId: VersionId

	override fun write(out: PoopOutput) {
		out.writeLong(16L)
		out.writeObject(psessionId)
		out.writeObject(game)
		out.writeLong(participants.size.toLong())
		for (i in participants.indices) {
			out.writeObject(participants[i])
		}
		out.writeBytes(state)
		out.writeInt(0)
		super.write(out)
	}

	override fun read(input: POOPInput) {
		// Reads the fields in the same order write emits them after the header: session id, game,
		// participants, state bytes. Tagged fields are skipped up to the zero terminator.
		psessionId = VersionId.parse(input)
		game = IdTimestampMessage.parse(input)
		participants = readArray(input) {UuidMessage.parse(it)}
		state = input.readByteArray()
		var tag = input.readLong()
		while (tag.toInt() != 0) {
				input.skip(tag.toInt())
				tag = input.readLong()
		}
		super.read(input)
	}

	/**
	 * Throws IllegalArgumentException for a negative count or one above Int.MAX_VALUE. A count of
	 * 0 yields an empty array.
	 */
	private inline fun <reified T> readArray(input: POOPInput, parse: (POOPInput) -> T): Array<T> {
		val count = input.readLong()
		if (count < 0 || count > Int.MAX_VALUE) throw IllegalArgumentException("Invalid element count: $count")
		val list = ArrayList<T>()
		for (i in 0 until count.toInt()) list.add(parse(input))
		return list.toTypedArray()
	}

	companion object {

	}
}
