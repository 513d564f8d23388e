/*
 * Message that carries an invitee VersionId and a NamedVersionPacket ahead of the fields of its
 * AddressedMessage parent. writeTo emits type tag 12, the two objects and a zero terminator. read
 * parses the two objects, skips tagged fields until it reaches a zero tag, and then lets the
 * parent read its part.
 */
package unnamed

import plato.lib.common.POOPInput

open class InviteRequest : AddressedMessage() {
    lateinit var inviteeId: VersionId
    lateinit var profile: NamedVersionPacket

    companion object {
    }

    override fun writeTo(out: PoopOutput) {
        out.writeLong(12L)
        out.writeObject(inviteeId)
        out.writeObject(profile)
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        inviteeId = VersionId.parse(input)
        profile = NamedVersionPacket.parse(input)
        var tag = input.readLong()
        while (tag.toInt() != 0) {
            input.skipField(tag.toInt())
            tag = input.readLong()
        }
        super.read(input)
    }
}
