/*
 * Serializes an array of strings as a count, each string and a zero terminator. read checks that
 * the count is not negative, reads that many strings and then skips every further tagged field
 * until a zero tag. The companion creates and fills a fresh instance.
 */
package unnamed

import plato.lib.common.POOPInput

class StringList : PoopSerializable {
    var strings: Array<String> = arrayOf()

    override fun write(out: PoopOutput) {
        out.writeLong(strings.size.toLong())
        for (value in strings) {
            out.writeString(value)
        }
        out.writeInt(0)
    }

    fun read(input: POOPInput) {
        val count = input.readLong()
        require(count >= 0) { "Invalid element count: $count" }
        val values = ArrayList<String>()
        for (i in 0 until count) {
            values.add(input.readString())
        }
        strings = values.toTypedArray()
        // Skip any remaining fields until the terminating zero tag
        while (true) {
            val tag = input.readLong().toInt()
            if (tag == 0) break
            input.skipField(tag)
        }
    }

    companion object Companion {
        fun read(input: POOPInput): StringList = StringList().apply { read(input) }
    }
}
