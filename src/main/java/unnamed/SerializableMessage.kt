/*
 * Message with optional text and a timestamp, written as a fixed long, the timestamp, the text
 * after its own tag when present, an int zero, then the superclass fields.
 */
package unnamed

import plato.lib.common.POOPInput
import java.io.IOException

open class SerializableMessage : ItemAddedEvent() {

    /**
     * Message text.
     */
    var text: String? = null

    var timestamp: Long = -1

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(85L)
        out.writeLong(this.timestamp)
        if (text != null) {
            out.writeLong(6L)
            out.writeString(text as String)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        timestamp = input.readLong()

        while (true) {
            val tag = input.readLong().toInt()
            // Tags 0 to 3 end the loop and pass the rest to super.read, 4 to 7 read text, and
            // others are skipped.
            when (tag shr 2) {
                0 -> {
                    super.read(input)
                    // end of message
                    return
                }
                1 -> text = input.readString()
                else -> input.skipField(tag)
            }
        }
    }

    companion object
}
