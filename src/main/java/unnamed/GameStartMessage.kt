/*
 * Serializes and parses a game-start packet: opponent, pool id, game message and settings bytes,
 * written under one tag and closed by 0 before the parent's fields.
 */
package unnamed

import plato.lib.common.POOPInput

open class GameStartMessage : GameSessionPacket() {
    lateinit var opponent: UserProfile
    lateinit var poolId: String
    lateinit var game: IdTimestampMessage
    lateinit var settings: ByteArray

    override fun writeTo(out: PoopOutput) {
        // (5 and 15) or 16 evaluates left to right to 21.
        out.writeTag((5 and 15 or 16).toLong())
        out.writeObject(opponent)
        out.writeString(poolId)
        out.writeObject(game)
        out.writeByteArray(settings)

        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        opponent = UserProfile.parse(input)
        poolId = input.readString()
        game = IdTimestampMessage.fromInput(input)
        settings = input.readByteArray()

        // Skips any further tagged fields until a 0 tag, so super.read starts where the parent's
        // data begins.
        while(true) {
            val temp = input.readTag().toInt()
            if (temp != 0) input.skipField(temp)
            else break
        }
        super.read(input)
    }
}
