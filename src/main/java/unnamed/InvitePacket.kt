/*
 * Addressed invite carrying an invitee id and a profile. writeTo emits a fixed leading varint,
 * both objects and an end marker; read parses the two objects in the same order, skips tags until
 * 0, then reads the superclass section.
 */
package unnamed

import plato.lib.common.POOPInput

open class InvitePacket() : AddressedMessage() {
    public lateinit var inviteeId: VersionId
    public lateinit var profile: UserProfile

    public override fun writeTo(out: PoopOutput) {
        out.writeVarint(13L)
        out.writeObject(inviteeId)
        out.writeObject(profile)
        out.writeEnd(0)
        super.writeTo(out)
    }

    public override fun read(input: POOPInput) {
        inviteeId = VersionId.parse(input)
        profile = UserProfile.parse(input)
        var tag: Int = input.readVarint().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarint().toInt()
        }
        super.read(input)
    }

    companion object InvitePacketCompanion {
    }

}
