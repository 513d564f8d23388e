/*
 * Holds an array of PoopEvent items and serializes it as a count, then the items, then a zero
 * terminator. readFrom mirrors writeTo, and parse builds a fresh instance from the input.
 */
package unnamed

import plato.lib.common.POOPInput

open class EffectDimensions : PoopSerializable {
	private var items = arrayOf<PoopEvent>()

	override fun writeTo(out: PoopOutput) {
		out.writeLong(items.size.toLong())
		var i = 0
		val length = items.size
		while (i < length) {
			out.writeObject(items[i])
			i++
		}
		out.writeInt(0)
	}

	fun readFrom(input: POOPInput) {
		val count = input.readLong()
		// A negative count is rejected with IllegalArgumentException before any event is read.
		require(count >= 0) { "Invalid item count: $count" }
		val list = ArrayList<PoopEvent>()
		var n = 0L
		while (n < count) {
			list.add(PoopEvent.readEvent(input))
			n++
		}
		items = list.toTypedArray()
		// skip any further fields up to the terminating zero tag
		var i = input.readLong().toInt()
		while (i != 0) {
			input.skip(i)
			i = input.readLong().toInt()
		}
	}

	/**
	 * Returns the backing array itself, so changes to its elements show up in this object.
	 */
	fun getActions(): Array<PoopEvent> {
		return items
	}

	companion object {
		fun parse(input: POOPInput): EffectDimensions {
			val message = EffectDimensions()
			message.readFrom(input)
			return message
		}
	}
}
