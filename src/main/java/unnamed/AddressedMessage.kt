/*
 * Serializes a message with three fixed ids and up to three optional parts, then hands the stream
 * to PoolEvent for its own fields. writeTo emits the three longs, one tag-prefixed entry for each
 * non-null field, a zero terminator byte, and only then the superclass data. read consumes the
 * same layout in the same order, so this block and the superclass block must stay in step on both
 * sides.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

abstract class AddressedMessage : unnamed.PoolEvent() {

    var messageId: Long = -1
    var roomId: Long = -1
    var sequenceNumber: Long = -1
    var payload: ByteArray? = null
    var uuid: unnamed.VersionId? = null
    var addressee: unnamed.BasePoopEvent? = null
    @Throws(IOException::class)
    override fun writeTo(out: unnamed.PoopOutput)
    {
        out.writeLong(messageId)
        out.writeLong(roomId)
        out.writeLong(sequenceNumber)

        payload?.let  {
            out.writeLong(7L)
            out.writeBytes(it)
        }

        uuid?.let  {
            out.writeLong(9L)
            out.writeSizedObject(it)
        }

        addressee?.let  {
            out.writeLong(13L)
            out.writeSizedObject(it)
        }

        out.writeByte(0)

        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(poopInput: POOPInput) {
        messageId = poopInput.readLong()
        roomId = poopInput.readLong()
        sequenceNumber = poopInput.readLong()

        loop@ while (true) {
            val tag = poopInput.readLong().toInt()

            // Fields are chosen by tag shr 2: tag 7 gives 1 (payload), 9 gives 2 (uuid) and 13
            // gives 3 (addressee). Any other tag goes to skipField whole, low bits included.
            when (tag shr 2) {
                0 -> break@loop

                1 -> payload = poopInput.readBytes()

                2 -> {
                    // size prefix, not needed here
                    poopInput.readLong()

                    uuid = unnamed.VersionId.parse(poopInput)
                }

                3 -> {
                    poopInput.readLong()

                    addressee = unnamed.BasePoopEvent.parse(poopInput)
                }

                else -> poopInput.skipField(tag)
            }
        }

        super.read(poopInput)
    }

    companion object {


    }
}
