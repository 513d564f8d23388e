package unnamed

import plato.lib.common.POOPInput

class ItemMessage : AddressedMessage() {

    override fun write(out: PoopOutput) {
        out.writeLong(81)
        out.writeObject(item)
        out.writeInt(0)
        super.write(out)
    }

    /**
     * item is read before the unknown-field skip, mirroring write. Writing before item is set
     * throws.
     */
    override fun read(input: POOPInput) {
        item = GameStateMessage.readFrom(input)
        // Skip unknown fields until the zero terminator
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
        super.read(input)
    }

    lateinit var item : GameStateMessage

    companion object
}
