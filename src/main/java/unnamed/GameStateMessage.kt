/*
 * Serializes a game id string followed by an array of GameCatalog records, with no optional fields
 * of its own. writeTo emits the string, the count, each record and a zero terminator. readFrom
 * reads these back in the same order, and parseFrom builds a fresh instance from the stream.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class GameStateMessage : unnamed.PoopSerializable {

    lateinit var gameId: String
    var games: Array<unnamed.GameCatalog> = arrayOf()
    @Throws(IOException::class)
    override fun writeTo(out: unnamed.PoopOutput)
    {
        out.writeString(gameId)
        out.writeLong(games.size.toLong())

        val length = games.size
        for (i in 0 until length) {
            out.writeObject(games[i])
        }

        out.writeByte(0)
    }

    @Throws(IOException::class)
    open fun readFrom(poopInput: POOPInput) {
        gameId = poopInput.readString()
        val gameCount = poopInput.readLong()
        // A negative count, or one too large for an Int, aborts with IOException before any
        // GameCatalog is created.
        if (gameCount < 0 || gameCount > Int.MAX_VALUE) {
            throw IOException("Invalid array length: $gameCount")
        }
        val gameList = ArrayList<unnamed.GameCatalog>()
        for (i in 0 until gameCount.toInt()) {
            gameList.add(unnamed.GameCatalog.create(poopInput))
        }
        games = gameList.toTypedArray()

        // Skip any further fields up to the 0 terminator
        loop@ while (true) {
            val tag = poopInput.readLong().toInt()

            when (tag) {
                0 -> break@loop

                else -> poopInput.skipField(tag)
            }
        }
    }

    companion object {
        @Throws(IOException::class)
        fun parseFrom(poopInput: POOPInput): GameStateMessage {
            val result = GameStateMessage()
            result.readFrom(poopInput)
            return result
        }
    }
}
