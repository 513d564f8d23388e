/*
 * Writes a body with no fields; reading skips each tagged field until a zero tag, then hands off
 * to GameEvent's reader.
 */
package unnamed

import plato.lib.common.POOPInput

class EmptyStatePacket : GameEvent() {
    override fun write(out: PoopOutput) {
        out.writeVarLong(0)
        out.writeVarInt(0)
        super.write(out)
    }

    override fun read(input: POOPInput) {
        var tag: Int
        while ((input.readVarLong().toInt()).also { tag = it } != 0) {
            input.skipField(tag)
        }
        super.read(input)
    }

    companion object
}
