/*
 * Writes and reads a public group's member list in a tagged binary format. writeTo emits the long
 * 59, the group id, the enabled flag, each array as a long count followed by its elements, an int
 * 0 and then the parent's fields. read parses the same fields in the same order without the
 * leading tag, skips any extra fields until a zero, then lets the parent read its fields.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

class GroupMembersPacket : BaseMessage() {
    lateinit var publicGroupId: VersionId
    var enabled: Boolean = false
    var members: Array<PublicUserInfo> = arrayOf()
    var targets: Array<VersionId> = arrayOf()

    @Throws(IOException::class)
    override fun writeTo(ps: PoopOutput) {
        ps.writeLong(59L)

        ps.writeObject(publicGroupId)

        ps.writeBoolean(enabled)
        // Counts precede the elements so read can size each array before parsing it.
        ps.writeLong(members.size.toLong())
        for (member in members) {
            ps.writeObject(member)
        }
        ps.writeLong(targets.size.toLong())
        for (target in targets) {
            ps.writeObject(target)
        }
        ps.writeInt(0)
        super.writeTo(ps)
    }

    @Throws(IOException::class)
    override fun read(pi: POOPInput) {
        publicGroupId = VersionId.parse(pi)

        var `val` = pi.readInt()
        enabled = `val` == 1
        // The long count is narrowed to Int before the array is allocated.
        var dataLen = pi.readLong().toInt()
        members = Array(dataLen) { PublicUserInfo.parse(pi) }
        dataLen = pi.readLong().toInt()
        targets = Array(dataLen) { VersionId.parse(pi) }
        // Skip any unknown fields until the end marker
        `val` = pi.readLong().toInt()
        // Each nonzero value is a field this class does not parse and is passed to skipField; a 0
        // ends the loop.
        while (`val` != 0) {
            pi.skipField(`val`)
            `val` = pi.readLong().toInt()
        }
        super.read(pi)
    }

}
