package unnamed

import java.io.IOException

/** A [GroupIdPacket] is a [SequencedRequest] containing a [VersionId] [groupId]. */
open class GroupIdPacket : SequencedRequest() {

    lateinit var groupId: VersionId

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(6L)
        out.writeObject(groupId)
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object
}
