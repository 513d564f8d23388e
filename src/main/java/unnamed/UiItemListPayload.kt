package unnamed

import plato.lib.common.POOPInput

/**
 * Serializes a SeatList array as a count, each item, then a zero. read rebuilds the array in that
 * order and consumes values until a zero. The companion read creates and fills a new instance.
 */
open class UiItemListPayload : PoopSerializable {
    var items = arrayOf<SeatList>()
    override fun write(out: PoopOutput) {
        out.c(items.size.toLong())
        for (item in items) {
            out.a(item)
        }
        out.a(0)
    }

    open fun read(input: POOPInput) {
        // A count of 3 maps indices 0..2, so SeatList.read runs three times in stream order; a
        // count of 0 yields an empty array.
        val item = (0..(input.h().toInt()-1)).map { SeatList.read(input) }
        items = item.toTypedArray()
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
    }

    companion object {
        fun read(input: POOPInput): UiItemListPayload {
            val ii = UiItemListPayload()
            ii.read(input)
            return ii
        }
    }
}
