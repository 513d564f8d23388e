package unnamed

import plato.lib.common.POOPInput

class ItemMessage : PoolEvent() {

    override fun writeTo(out: PoopOutput) {
        out.writeLong(81)
        out.writeObject(gameState)
        out.writeInt(0)
        super.writeTo(out)
    }

    /**
     * gameState is read before the unknown-field skip, mirroring write. Writing before gameState is
     * set throws.
     */
    override fun read(input: POOPInput) {
        gameState = GameStateMessage.parseFrom(input)
        // Skip unknown fields until the zero terminator
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
        super.read(input)
    }

    lateinit var gameState : GameStateMessage

    companion object
}
