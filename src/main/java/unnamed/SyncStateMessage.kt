/*
 * Serializes a version, then two counted arrays of records and level requests, a zero terminator
 * and the parent message; read consumes them in the same order, skipping tagged data before
 * delegating to the parent.
 */
package unnamed

import plato.lib.common.POOPInput

open class SyncStateMessage : BaseMessage() {
	var entries: Array<PoopIndexedRecord> = arrayOf()
	var extras: Array<GameLevelRequest> = arrayOf()
	lateinit var version: VersionId

	override fun writeTo(out: PoopOutput) {
		out.writeLong(63L)
		out.writeObject(version)
		out.writeLong(entries.size.toLong())
		for (i in entries.indices) {
			out.writeObject(entries[i])
		}
		out.writeLong(extras.size.toLong())
		for (i in extras.indices) {
			out.writeObject(extras[i])
		}
		out.writeInt(0)
		super.writeTo(out)
	}

	override fun read(input: POOPInput) {
		this.version = VersionId.parse(input)
		// Each array is read as a count followed by that many elements, and a count below zero or
		// above Int.MAX_VALUE throws before any element is parsed.
		entries = readArray(input) {PoopIndexedRecord.parseFrom(it)}
		extras = readArray(input) {GameLevelRequest.read(it)}
		var tag = input.readLong()
		while (tag.toInt() != 0) {
				input.skip(tag.toInt())
				tag = input.readLong()
		}
		super.read(input)
	}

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
