package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

/**
 * A game ID together with a version timestamp
 */
open class GameVersionInfo : PoopSerializable {
    /**
     * Game ID
     */
    private lateinit var gameId: String

    /**
     * Game version timestamp
     */
    private var timestamp: Long = -1L

    fun getGameId(): String {
        return gameId
    }

    fun getTimestamp(): Long {
        return timestamp
    }

    @Throws(IOException::class)
    override fun write(out: PoopOutput) {
        out.writeString(gameId)
        out.writeLong(timestamp)
        out.writeInt(0)
    }

    @Throws(IOException::class)
    open fun readFrom(input: POOPInput) {
        gameId = input.readString()
        timestamp = input.readLong()
        // skip any further fields up to the 0 terminator
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
    }

    companion object {
        /**
         * Reads a [GameVersionInfo] from [input]
         */
        @Throws(IOException::class)
        fun parse(input: POOPInput): GameVersionInfo {
            return GameVersionInfo().also { it.readFrom(input) }
        }
    }
}
