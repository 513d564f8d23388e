package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

/**
 * One ranked player of a pool or board (PoolListMessage, PoolRankEntry, RankingEntry). rank and
 * score come first by position; player is optional, as tag 5 with a length-prefixed value, and a
 * 0 tag ends the fields.
 */
open class PlayerRank : PoopSerializable {
    private var rank: Long = -1
    private var score: Long = -1
    private var player: GameMember? = null

    fun getRank(): Long {
        return rank
    }

    fun getScore(): Long {
        return score
    }

    fun getPlayer(): GameMember? {
        return player
    }

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(rank)
        out.writeVarLong(score)
        player?.let {
            out.writeVarLong(5)
            out.writeWithLength(it)
        }
        out.writeEnd(0)
    }

    @Throws(IOException::class)
    open fun read(input: POOPInput) {
        rank = input.readVarLong()
        score = input.readVarLong()
        while (true) {
            val tag = input.readVarLong().toInt()
            when (tag shr 2) {
                0 -> return
                1 -> {
                    // The length ahead of the player is read and dropped; the player is parsed in place.
                    input.readVarLong()
                    player = GameMember.create(input)
                }
                else -> input.skipField(tag)
            }
        }
    }

    companion object {
        @Throws(IOException::class)
        fun read(input: POOPInput): PlayerRank {
            val playerRank = PlayerRank()
            playerRank.read(input)
            return playerRank
        }
    }
}
