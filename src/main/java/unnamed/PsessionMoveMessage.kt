/*
 * Serializes a move within a session. The session id, timestamp and move bytes are always written.
 * moveNumber and extra follow as optional tagged fields, then a zero terminator and BaseMessage's
 * fields. read takes the fixed fields in the same order.
 */
package unnamed

import plato.lib.common.POOPInput

open class PsessionMoveMessage : BaseMessage() {
    lateinit var psessionId: VersionId
    lateinit var move: ByteArray
    var extra: ByteArray? = null
    var timestamp: Long = -1L
    var moveNumber: Long = -1L

    override fun writeTo(out: PoopOutput) {
        out.writeLong(6)
        out.writeObject(psessionId)
        out.writeLong(timestamp)
        out.writeByteArray(move)
        // Write optional fields only if they're not the default value.
        if (moveNumber != -1L) { out.writeLong(4); out.writeLong(moveNumber) }
        if (extra != null) { out.writeLong(11); out.writeByteArray(extra!!) }
        out.writeInt(0)

        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        psessionId = VersionId.parse(input)
        timestamp = input.readLong()
        move = input.readByteArray()

        var tag = input.readLong().toInt()
        // Tag 4 maps to field 1, moveNumber, and tag 11 maps to field 2, extra, because 4 shr 2 is
        // 1 and 11 shr 2 is 2.
        while ((tag shr 2) != 0) {
            when (tag shr 2) {
                1 -> {
                    moveNumber = input.readLong()
                }
                2 -> {
                    extra = input.readByteArray()
                }
                else -> input.skipField(tag)
            }

            tag = input.readLong().toInt()
        }

        super.read(input)
    }

    companion object
}
