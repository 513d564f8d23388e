/*
 * Game settings event 0xA: writes game, raw settings bytes and revision in fixed order, then an
 * end marker, then GameSessionPacket's fields via super; read consumes them in the same order.
 */
package unnamed

import plato.lib.common.POOPInput

open class GameSettingsMessage : GameSessionPacket() {

    lateinit var game: IdTimestampMessage
    lateinit var settings: ByteArray
    var revision: Long = -1

    companion object {

    }

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(0xA)
        out.writeMessage(game)
        out.writeBytes(settings)
        out.writeVarLong(revision)
        out.writeEnd(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        game = IdTimestampMessage.fromInput(input)
        settings = input.readByteArray()
        revision = input.readVarLong()
        // No optional fields are defined here, so every nonzero tag is skipped until the zero
        // marker.
        loop@ while (true) {
            val tag = input.readVarLong().toInt()
            when (tag) {
                0 -> break@loop
                else -> input.skipField(tag)
            }
        }
        super.read(input)
    }
}
