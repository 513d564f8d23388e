/*
 * Serializes a session join request as tag 2, then destination, session id, timestamp5, game and
 * the settings bytes, then a zero terminator, then the parent's fields.
 */
package unnamed

import java.io.IOException

open class SessionJoinPacket : SequencedRequest() {

    lateinit var destination: BasePoopEvent

    lateinit var psessionId: VersionId

    lateinit var game: IdTimestampMessage

    lateinit var settings: ByteArray

    var timestamp5: Long = -1

    /**
     * Every lateinit field must be set first, or writeTo throws
     * UninitializedPropertyAccessException.
     */
    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(2)
        out.writeObject(destination)

        out.writeObject(psessionId)

        out.writeLong(timestamp5)

        out.writeObject(game)

        out.writeByteArray(settings)

        out.writeInt(0)
        super.writeTo(out)
    }

    companion object
}
