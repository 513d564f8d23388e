/*
 * Presence packet holding a user id and a since time. writeTo always writes since, even at -1;
 * read parses the id and since in that order, skips tags until 0, then reads the superclass
 * section.
 */
package unnamed

import plato.lib.common.POOPInput

open class PresencePacket() : BaseMessage() {
    public lateinit var who: VersionId
    public var since = -1L

    public override fun writeTo(out: PoopOutput) {
        out.writeVarint(28L)
        out.writeObject(who)
        out.writeVarint(since)
        out.writeEnd(0)
        super.writeTo(out)
    }

    public override fun read(input: POOPInput) {
        who = VersionId.parse(input)
        since = input.readVarint()
        var tag: Int = input.readVarint().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarint().toInt()
        }
        super.read(input)
    }

    companion object PresencePacketCompanion {
    }

}
