/*
 * Carries a string id and a timestamp that defaults to -1. writeTo emits the id, the timestamp and
 * a zero terminator. readFrom reads them in the same order, then skips nonzero tagged fields until
 * the zero. fromInput wraps this in a new instance.
 */
package unnamed

import plato.lib.common.POOPInput

open class IdTimestampMessage : PoopSerializable  {
    lateinit var id: String
    var timestamp: Long = -1L

    override fun writeTo(out: PoopOutput) {
        out.writeString(id)
        out.writeLong(timestamp)
        out.writeInt(0)
    }

    open fun readFrom(input: POOPInput) {
        id = input.readString()
        timestamp = input.readLong()

        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
    }

    companion object {
        fun fromInput(input: POOPInput): IdTimestampMessage {
            val message = IdTimestampMessage()
            message.readFrom(input)
            return message
        }
    }
}
