/*
 * Packet with no fields of its own: writeTo emits a fixed leading varint and an end marker, and
 * read skips tags until 0, after which both defer to the superclass.
 */
package unnamed

import plato.lib.common.POOPInput

open class HeartbeatPacket() : StringValueMessage() {

    public override fun writeTo(out: PoopOutput) {
        out.writeVarint(150L)
        out.writeEnd(0)
        super.writeTo(out)
    }

    public override fun read(input: POOPInput) {
        var tag: Int = input.readVarint().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarint().toInt()
        }
        super.read(input)
    }

    companion object HeartbeatPacketCompanion {
    }

}
