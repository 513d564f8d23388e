/*
 * Encodes a count-prefixed array of timestamp ranges followed by a zero terminator; parse builds a
 * fresh instance and fills it through read, which skips extra tagged data after the array.
 */
package unnamed

import plato.lib.common.POOPInput

open class ItemArrayMessage : PoopSerializable {
    var items: Array<TimestampRange> = arrayOf()

    override fun write(out: PoopOutput) {
        out.writeLong(items.size.toLong())
        items.forEach { out.writeObject(it) }
        out.writeInt(0)
    }

    open fun read(input: POOPInput) {
        items = readArray(input) { TimestampRange.parse(it) }
        var tag = input.readLong()
        while (tag.toInt() != 0) {
            input.skip(tag.toInt())
            tag = input.readLong()
        }
    }

    private inline fun <reified T> readArray(input: POOPInput, parse: (POOPInput) -> T): Array<T> {
        val count = input.readLong()
        // A count outside 0..Int.MAX_VALUE is rejected before the toInt conversion, so a corrupt
        // length cannot wrap into a wrong loop bound.
        if (count < 0 || count > Int.MAX_VALUE) throw IllegalArgumentException("Invalid element count: $count")
        val list = ArrayList<T>()
        for (i in 0 until count.toInt()) list.add(parse(input))
        return list.toTypedArray()
    }

    companion object {
        fun parse(input: POOPInput): ItemArrayMessage {
            val message = ItemArrayMessage()
            message.read(input)
            return message
        }
    }
}
