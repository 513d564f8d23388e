/*
 * Move update packet that carries raw move bytes and an optional move number. read consumes tagged
 * optional fields until a zero tag, then hands the rest of the stream to the parent.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class MovePacket : MoveUpdatePacket() {

    lateinit var move: ByteArray

    var moveNumber: Long = -1

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(9)
        out.writeByteArray(move)

        // -1 means the number is absent, so tag 4 and the number are written only when it was set.
        if (moveNumber != -1L) {
            out.writeLong(4)
            out.writeLong(moveNumber)
        }

        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        move = input.readByteArray()

        // Optional tagged fields until a zero tag
        while (true) {
            val t = input.readLong().toInt()
            // The field number sits above the low two bits: tag 4 gives 1, the move number, and 0
            // ends the fields.
            when (t shr 2) {
                0 -> {
                    super.read(input)
                    return
                }
                1 -> moveNumber = input.readLong()
                else -> input.skipField(t)
            }
        }
    }

    companion object
}
