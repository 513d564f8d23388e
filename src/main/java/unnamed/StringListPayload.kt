/*
 * Serializes a string array as a count, each string, then a zero. read rebuilds the array from the
 * count and then consumes values until a zero. The companion read creates and fills a new
 * instance.
 */
package unnamed

import plato.lib.common.POOPInput

open class StringListPayload : PoopSerializable {
    var strings = arrayOf<String>()
    override fun write(out: PoopOutput) {
        out.c(strings.size.toLong())
        for (item in strings) {
            out.a(item)
        }
        out.a(0)
    }

    open fun read(input: POOPInput) {
        // A count of 0 gives the empty range 0..-1, so strings becomes an empty array.
        val item = (0..(input.h().toInt()-1)).map { input.f() }
        strings = item.toTypedArray()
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
        fun read(input: POOPInput): StringListPayload {
            val ii = StringListPayload()
            ii.read(input)
            return ii
        }
    }
}
