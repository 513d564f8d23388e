package unnamed

import java.io.IOException

/** A [GroupRequestPacket] is a [TimestampedMessage2] containing a [VersionId] [groupId]. */
open class GroupRequestPacket : TimestampedMessage2() {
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
