package unnamed

import java.io.IOException

/** A [GroupRequestPacket] is a [SequencedRequest] containing a [VersionId] [groupId]. */
open class GroupRequestPacket : SequencedRequest() {
    lateinit var groupId: VersionId

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(46L)
        out.writeObject(groupId)
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object
}
