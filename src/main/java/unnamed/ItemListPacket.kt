/*
 * Serializes a counted array of GameEvents: the count as a long, each event, then an end marker.
 * Reading rebuilds the array and skips any extra tagged fields up to a zero tag.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

/**
 * An [ItemListPacket] is a [PoopSerializable] containing a list of [GameEvent]s.
 */
open class ItemListPacket : PoopSerializable {

    lateinit var items: Array<GameEvent>

    /**
     * Starts empty so writeTo works before items is assigned.
     */
    constructor() {
        items = emptyArray()
    }

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(items.size.toLong())
        for (item in items) {
            out.writeObject(item)
        }
        out.writeInt(0)
    }

    @Throws(IOException::class)
    open fun readFrom(input: POOPInput) {
        val size = input.readLong().toInt()
        // Reads exactly size events in order; a zero count yields an empty array.
        items = Array(size) { GameEvent.readEvent(input) }
        // Skip any trailing fields up to the end marker
        var h = input.readLong()
        while (h.toInt() != 0) {
            input.skipField(h.toInt())
            h = input.readLong()
        }
    }

    companion object {

        @Throws(IOException::class)
        fun parse(input: POOPInput): ItemListPacket {
            val vf = ItemListPacket()
            vf.readFrom(input)
            return vf
        }
    }
}
