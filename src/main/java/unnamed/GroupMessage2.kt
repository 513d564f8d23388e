/*
 * Serializes a group id ahead of the VersionedIdListUpdate fields. read parses the id, skips
 * tagged fields until it reaches a zero tag, then lets the superclass read its part.
 */
package unnamed

import plato.lib.common.POOPInput

open class GroupMessage2 : VersionedIdListUpdate() {
    lateinit var groupId: VersionId

    override fun writeTo(out: PoopOutput) {
        out.writeLong(44)
        out.writeObject(groupId)
        out.writeInt(0)

        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        groupId = VersionId.parse(input)

        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }

        super.read(input)
    }

    companion object
}
