/*
 * Pairs a pool id string with a PlayerRank. write emits both followed by a zero tag. read takes
 * them in the same order and skips unknown tagged fields until that zero tag.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

class PoolRankEntry : PoopSerializable
{
    lateinit var poolId: String;
    lateinit var playerRank: PlayerRank;

    @Throws(IOException::class)
    override fun write(out: PoopOutput) {
        out.writeString(this.poolId)
        out.writeMessage(this.playerRank)
        out.writeTag(0)
    }

    @Throws(IOException::class)
    fun read(input: POOPInput) {
        this.poolId = input.readString()
        this.playerRank = PlayerRank.read(input)

        var tag = input.readUInt64().toInt()

        while (tag !== 0) {
            input.skipField(tag)
            tag = input.readUInt64().toInt()
        }
    }

    companion object Reader2 {
        @Throws(IOException::class)
        fun read(input: POOPInput): PoolRankEntry {
            val no = PoolRankEntry()
            no.read(input)
            return no
        }
    }
}
