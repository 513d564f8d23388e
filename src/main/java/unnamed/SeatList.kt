/*
 * Serializes an array of longs as a count, one long per element and a zero terminator. read
 * rejects a negative count, collects the values and then skips any tagged fields until it reads a
 * zero tag. The companion read builds a new instance and fills it from the input.
 */
package unnamed

import plato.lib.common.POOPInput

class SeatList : PoopSerializable {
    /**
     * Must be assigned by read or by the caller before write, or access throws.
     */
    lateinit var seats: LongArray

    override fun write(out: PoopOutput) {
        out.writeLong(seats.size.toLong())
        for (seat in seats) {
            out.writeLong(seat)
        }
        out.writeInt(0)
    }

    fun read(input: POOPInput) {
        val count = input.readLong()
        require(count >= 0) { "Invalid element count: $count" }
        val values = ArrayList<Long>()
        for (i in 0 until count) {
            values.add(input.readLong())
        }
        seats = values.toLongArray()
        // Skip any remaining fields until the terminating zero tag
        while (true) {
            val tag = input.readLong().toInt()
            if (tag == 0) break
            input.skipField(tag)
        }
    }

    companion object Companion {
        fun read(input: POOPInput): SeatList = SeatList().apply { read(input) }
    }
}
