/*
 * Serializes a game id, three timestamps that default to -1 and an optional length-prefixed
 * roomId2, then the superclass's fields; read parses them in the same order.
 */
package unnamed

import plato.lib.common.POOPInput

class GameStatePacket : AddressedMessage() {
    lateinit var gameId: String
    var startTime = -1L
    var endTime = -1L
    var lastActive = -1L
    var roomId2: VersionId? = null

    override fun writeTo(out: PoopOutput) {
        // The also block runs while the argument is being evaluated, so tag 66 is written before
        // the string.
        out.writeString(gameId.also { out.writeVarLong(66) })
        out.writeVarLong(startTime)
        out.writeVarLong(endTime)
        out.writeVarLong(lastActive)
        roomId2?.let {
            out.writeVarLong(5)
            out.writeWithLength(it)
        }
        out.writeVarInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        gameId = input.readString()
        startTime = input.readVarLong()
        endTime = input.readVarLong()
        lastActive = input.readVarLong()
        var tag: Int
        // optional fields until the end marker, unknown ones are skipped
        while (true) {
            tag = input.readVarLong().toInt()
            // The field number is the tag shifted right by two: tag 5 gives 1 (roomId2), and tags
            // 0 to 3 give 0 and end the loop.
            when (tag shr 2) {
                0 -> break
                1 -> {
                    input.readVarLong()
                    roomId2 = VersionId.parse(input)
                }
                else -> input.skipField(tag)
            }
        }
        super.read(input)
    }

    companion object
}
