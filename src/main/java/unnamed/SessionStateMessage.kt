/*
 * Holds two BaseMessage subclasses. ExtraMessage40 writes one leading value and a zero, and its
 * read consumes values until a zero. SessionStateMessage writes a session id, the game, a counted
 * participant list and the state bytes. It reads them back in that order, then skips tagged values
 * until a zero tag before the base read.
 */
package unnamed

import plato.lib.common.POOPInput

open class ExtraMessage40 : BaseMessage() {
    override fun writeTo(out: PoopOutput) {
        out.c((5 shl 3).toLong())
        out.a(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        var fidfn: Int
        // Skip remaining fields up to the 0 terminator
        do {
            fidfn = input.h().toInt()
            when (fidfn) {
                0 -> {
                }
                else -> input.a(fidfn)
            }
        } while (fidfn != 0)

        super.read(input)
    }

    companion object {
    }
}

open class SessionStateMessage : BaseMessage() {
	lateinit var state: ByteArray
	lateinit var game: IdTimestampMessage
	var participants: Array<UuidMessage> = arrayOf()
	lateinit var sessionId: VersionId

	override fun writeTo(out: PoopOutput) {
		out.writeLong(16L)
		out.writeObject(sessionId)
		out.writeObject(game)
		// The count comes first so that readArray knows how many UuidMessage entries to parse.
		out.writeLong(participants.size.toLong())
		for (i in participants.indices) {
			out.writeObject(participants[i])
		}
		out.writeBytes(state)
		out.writeInt(0)
		super.writeTo(out)
	}

	override fun read(input: POOPInput) {
		sessionId = VersionId.parse(input)
		game = IdTimestampMessage.fromInput(input)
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
	 * T is reified so that toTypedArray can build a real Array<T> at runtime.
	 */
	private inline fun <reified T> readArray(input: POOPInput, parse: (POOPInput) -> T): Array<T> {
		val count = input.readLong()
		// Without this check a count of -1 would give an empty loop; here it throws instead.
		// Counts above Int.MAX_VALUE are rejected before toInt could wrap them.
		if (count < 0 || count > Int.MAX_VALUE) throw IllegalArgumentException("Invalid element count: $count")
		val list = ArrayList<T>()
		for (i in 0 until count.toInt()) list.add(parse(input))
		return list.toTypedArray()
	}

	companion object {

	}
}
