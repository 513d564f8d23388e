/*
 * Serializes three fixed ids and an optional timestamp, with no superclass data. parseFrom builds
 * a fresh instance, so any absent field keeps its default.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class TimestampedMessage : unnamed.PoopSerializable {

    var roomId: Long = -1
    var userId: Long = -1
    var sequence: Long = -1
    var timestamp: Long = -1
    @Throws(IOException::class)
    override fun writeTo(out: unnamed.PoopOutput)
    {
        out.writeLong(roomId)
        out.writeLong(userId)
        out.writeLong(sequence)

        // -1 means no timestamp, so the value is written under tag 4 only when it is something
        // else, and a real -1 cannot be sent.
        if (timestamp != -1L) {
            out.writeLong(4L)
            out.writeLong(timestamp)
        }

        out.writeByte(0)
    }

    @Throws(IOException::class)
    open fun readFrom(poopInput: POOPInput) {
        roomId = poopInput.readLong()
        userId = poopInput.readLong()
        sequence = poopInput.readLong()

        loop@ while (true) {
            val tag = poopInput.readLong().toInt()

            // Tag 4 shr 2 gives 1; without that tag, timestamp stays -1.
            when (tag shr 2) {
                0 -> break@loop

                1 -> timestamp = poopInput.readLong()

                else -> poopInput.skipField(tag)
            }
        }
    }

    companion object {
        @Throws(IOException::class)
        fun parseFrom(poopInput: POOPInput): TimestampedMessage {
            val result = TimestampedMessage()
            result.readFrom(poopInput)
            return result
        }
    }
}
