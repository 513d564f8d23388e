package unnamed

import java.io.IOException

/**
 * The answer to a group invitation (Network.sendGroupInfo): the invitee, when the answer was
 * made, and whether it was accepted. Its type id is not known from the code; 12 is one the other
 * requests leave unused.
 */
open class GroupInviteReply : SequencedRequest() {
    lateinit var target: BasePoopEvent
    var sentTime: Long = -1L
    var flag: Boolean = false

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(12L)
        out.writeObject(target)
        out.writeVarLong(sentTime)
        out.writeBoolean(flag)
        out.writeVarInt(0)
        super.writeTo(out)
    }

    companion object
}
