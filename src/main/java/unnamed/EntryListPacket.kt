/*
 * Serializes an array of GameDefinitionUpdate entries as a count followed by the entries, then a
 * zero terminator, and delegates the rest to NodeLink. Unlike its sibling packets, write here
 * emits no leading constant. The read side must mirror the write order exactly: count, entries,
 * then index loop, then superclass.
 */
package unnamed

import plato.lib.common.POOPInput

open class EntryListPacket : NodeLink() {
    var entries: Array<GameDefinitionUpdate>  = emptyArray()
    /**
     * Entries are written in array order, and read rebuilds them in that same order.
     */
    override fun write(out: PoopOutput) {

        out.writeLong(entries.size.toLong())

        for (i in entries.indices) {
            out.write(entries[i])

        }

        out.write(0)
        super.write(out)
    }

    override fun read(input: POOPInput) {
        // A negative count fails with IllegalArgumentException before any entry is read; a zero
        // count leaves entries empty.
        val entries__count = input.h()
        require(entries__count >= 0) { "Negative entries count: $entries__count" }
        val entries__list = ArrayList<GameDefinitionUpdate>()
        for (n in 0 until entries__count) {
            entries__list.add(GameDefinitionUpdate.READER.read(input))
        }
        this.entries = entries__list.toTypedArray()



        // Nonzero indexes go to input.a until a zero is read, which matches the single zero
        // written by write.
        var idx = input.h()
        while (true) {
            val fieldIndex = idx.toInt()
            if (fieldIndex == 0) {
                break
            } else {
                input.a(fieldIndex)
            }
            idx = input.h()
        }
        super.read(input)
    }

    companion object {
        fun parse(input: POOPInput): EntryListPacket {
            val packet = EntryListPacket()
            packet.read(input)
            return packet
        }
    }
}
