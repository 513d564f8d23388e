package unnamed

import java.io.IOException

/** A [GroupIdPacket] is a [TimestampedMessage2] containing a [VersionId] [groupId]. */
open class GroupIdPacket : TimestampedMessage2() {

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
