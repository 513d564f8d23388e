/*
 * Base for events read from a POOP stream. readEvent reads a varint type, picks SimpleResponse for
 * 0 or SimpleNotice for 1, and lets that instance read its own fields. Encoding writes the
 * timestamp, then a zero end tag.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

abstract class PoopEvent : PoopSerializable {
    /**
     * Stays -1 until set or read.
     */
    var timestamp: Long = -1

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarint(timestamp)
        out.writeEnd(0)
    }

    @Throws(IOException::class)
    open fun readFrom(input: POOPInput) {
        timestamp = input.readVarint()

        // Skip unknown fields until the terminating zero tag
        var tag = input.readVarint().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarint().toInt()
        }
    }

    companion object {
        @Throws(IOException::class)
        fun readEvent(input: POOPInput): PoopEvent {
            val type = input.readVarint().toInt()
            val result: PoopEvent
            // Any other type throws UnknownEventException before any field is read.
            when (type) {
                0 -> result = SimpleResponse()
                1 -> result = SimpleNotice()
                else -> throw POOPInput.UnknownEventException(type)
            }
            result.readFrom(input)
            return result
        }
    }
}
