package unnamed

import java.io.IOException

/**
 * The answer Network.sendTyping gives a sender whose message is not kept: the sender, the kind,
 * the sender's message id and, for a group, the group. No reply is awaited. Its type id is not
 * known from the code; 27 is one the other requests leave unused.
 */
open class TypingNotice : AbstractPoopMessage() {
    lateinit var userId: VersionId
    var type: Long = -1L
    var timestamp: Long = -1L
    var context: BasePoopEvent? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(27L)
        out.writeObject(userId)
        out.writeVarLong(type)
        out.writeVarLong(timestamp)
        context?.let {
            out.writeVarLong(5L)
            out.writeWithLength(it)
        }
        out.writeVarInt(0)
        super.writeTo(out)
    }

    companion object
}
