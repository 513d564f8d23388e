/*
 * Adds an empty field block in front of the BasePoopEvent data; on write, the block starts with a
 * leading 1 and ends with a zero byte.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class GroupMessage : unnamed.BasePoopEvent() {

    @Throws(IOException::class)
    override fun writeTo(out: unnamed.PoopOutput)
    {
        out.writeLong(1L)

        out.writeByte(0)

        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun readFrom(poopInput: POOPInput) {
        loop@ while (true) {
            val tag = poopInput.readLong().toInt()

            when (tag) {
                0 -> break@loop

                else -> poopInput.skipField(tag)
            }
        }

        super.readFrom(poopInput)
    }

    companion object {
        @Throws(IOException::class)
        fun parseFrom(poopInput: POOPInput): GroupMessage {
            // Parsing goes through the BasePoopEvent dispatcher, and the cast throws
            // ClassCastException if the stream holds another event type.
            return unnamed.BasePoopEvent.parse(poopInput) as GroupMessage
        }
    }
}
