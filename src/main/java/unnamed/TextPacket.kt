/*
 * Addressed text packet: writeTo emits a fixed leading varint, the text and an end marker; read
 * takes the text, skips tags until 0, then reads the superclass section.
 */
package unnamed

import plato.lib.common.POOPInput

open class TextPacket() : AddressedMessage() {
    public lateinit var text: String

    public override fun writeTo(out: PoopOutput) {
        out.writeVarint(8L)
        out.writeString(text)
        out.writeEnd(0)
        super.writeTo(out)
    }

    public override fun read(input: POOPInput) {
        text = input.readString()
        var tag: Int = input.readVarint().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarint().toInt()
        }
        super.read(input)
    }

    companion object TextPacketCompanion {
    }

}
