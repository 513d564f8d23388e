/*
 * Event that holds a VersionId, a pool id and an array of PlayerRank entries, written before the
 * fields of its PoolEvent parent. writeTo emits tag 50, the version, the id, the entry count as a
 * long, each entry and a zero terminator. read takes the fields in the same order and skips tagged
 * fields until it reaches a zero tag.
 */
package unnamed

import plato.lib.common.POOPInput

open class PoolListMessage : PoolEvent() {
    lateinit var version: VersionId
    lateinit var poolId: String
    var entries: Array<PlayerRank> = emptyArray<PlayerRank>()

    companion object {
    }

    override fun writeTo(out: PoopOutput) {
        out.writeLong(50L)
        out.writeObject(version)
        out.writeString(poolId)
        out.writeLong(entries.size.toLong())
        for (each in entries) {
            out.writeObject(each)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        version = VersionId.parse(input)
        poolId = input.readString()
        val entryCount = input.readLong()
        // A negative count, or one too large for an Int, throws IllegalArgumentException before
        // any entry is read.
        require(entryCount in 0..Int.MAX_VALUE) { "Invalid entry count: $entryCount" }
        val entryList = ArrayList<PlayerRank>()
        for (i in 0 until entryCount.toInt()) {
            entryList.add(PlayerRank.read(input))
        }
        entries = entryList.toTypedArray()
        var tag = input.readLong()
        while (tag.toInt() != 0) {
            input.skipField(tag.toInt())
            tag = input.readLong()
        }
        super.read(input)
    }
}
