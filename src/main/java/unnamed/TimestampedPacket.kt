package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

/**
 * Error reply 0xA1 to a purchase or gift request, like the other 0x90-0xA2 replies a
 * StringValueMessage: its timestamp is the failure code that NetworkUtils hands on, and the error
 * text is the inherited stringValue.
 */
open class TimestampedPacket : StringValueMessage() {
    var timestamp: Long = -1L

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(0xA1)
        out.writeVarLong(timestamp)
        out.writeEnd(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        timestamp = input.readVarLong()
        // Skip any unknown fields until the end marker
        var tag = input.readVarLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarLong().toInt()
        }
        super.read(input)
    }

    companion object
}
