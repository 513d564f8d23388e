package unnamed

import java.io.IOException

/**
 * Follows a group from the last message and control ids the client holds
 * (Network.sendUuidTimestamps). Its type id is not known from the code; 35 is one the other
 * requests leave unused.
 */
open class HistoryRequest : SequencedRequest() {
    lateinit var conversationId: VersionId
    var from: Long = -1L
    var to: Long = -1L

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(35L)
        out.writeObject(conversationId)
        out.writeVarLong(from)
        out.writeVarLong(to)
        out.writeVarInt(0)
        super.writeTo(out)
    }

    companion object
}
