/*
 * Writes the varint 98, session id, game, settings, the optional gameContext, a 0 terminator, then
 * SequencedRequest's data.
 */
package unnamed

import java.io.IOException

open class SessionGameRequest : SequencedRequest() {

    lateinit var psessionId: VersionId

    lateinit var game: IdTimestampMessage

    lateinit var settings: ByteArray

    var gameContext: Addressed? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        // psessionId, game and settings are lateinit; writing before all three are set throws
        // UninitializedPropertyAccessException.
        out.writeVarLong(98.toLong())
        out.write(psessionId)
        out.write(game)
        out.write(settings)
        // Optional field: tag, then the length-prefixed value
        if (gameContext != null) {
            out.writeVarLong(5.toLong())
            out.writeWithLength(gameContext!!)
        }
        out.write(0)
        super.writeTo(out)
    }

    companion object
}
