/*
 * Serializable pair of start and end times, both -1 until they are set. writeTo writes the two
 * longs and then a zero terminator. parse creates a new instance, and readFrom reads the two longs
 * and then skips tagged fields until it reaches a zero tag.
 */
package unnamed

import plato.lib.common.POOPInput

open class TimestampRange : PoopSerializable {
    var startTime: Long = -1
    var endTime: Long = -1

    companion object {
        fun parse(input: POOPInput): TimestampRange {
            val timestampRange = TimestampRange()
            timestampRange.readFrom(input)
            return timestampRange
        }
    }

    override fun writeTo(out: PoopOutput) {
        out.writeLong(startTime)
        out.writeLong(endTime)
        out.writeInt(0)
    }

    open fun readFrom(input: POOPInput) {
        startTime = input.readLong()
        endTime = input.readLong()
        var tag = input.readLong()
        while (tag.toInt() != 0) {
            input.skipField(tag.toInt())
            tag = input.readLong()
        }
    }
}
