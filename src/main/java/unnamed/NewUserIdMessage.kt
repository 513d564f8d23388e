/*
 * Serializes a new user id and a timestamp that defaults to -1 ahead of BaseMessage's fields. read
 * takes both in the same order, skips tagged fields until a zero tag, then lets BaseMessage read
 * its part.
 */
package unnamed

import plato.lib.common.POOPInput

open class NewUserIdMessage : BaseMessage() {
    lateinit var newUserId: VersionId
    var timestamp: Long = -1L

    override fun writeTo(out: PoopOutput) {
        out.writeLong(20)
        out.writeObject(newUserId)
        out.writeLong(timestamp)
        out.writeInt(0)

        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        newUserId = VersionId.parse(input)
        timestamp = input.readLong()

        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }

        super.read(input)
    }

    companion object
}
