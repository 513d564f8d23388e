/*
 * Serializes an array of NetworkEntity values. writeTo emits the varint 56, the entry count, each
 * entry (nulls included) and a 0 terminator, then PoolEvent's data. read starts at the count
 * rather than at 56, reads that many entities, skips tagged fields up to 0 and hands the rest to
 * PoolEvent.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class EntryListRequest : PoolEvent() {

    @JvmField
    var entries: Array<NetworkEntity?> = arrayOfNulls(0)

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(56.toLong())
        out.writeVarLong(entries.size.toLong())
        for (i in entries.indices) {
            out.write(entries[i])
        }
        out.write(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(i: POOPInput) {
        val n: Int
        var f: Int
        val readEntries: Array<NetworkEntity?>
        var tag: Int

        val count = i.readVarLong()
        // A count outside 0..Int.MAX_VALUE would wrap in toInt() below, so it is rejected; for
        // example, a count of 3 reads exactly three entities.
        if (count < 0 || count > Int.MAX_VALUE) {
            throw IOException("Invalid entry count: $count")
        }
        n = count.toInt()
        // Grow with the data actually read rather than trusting the declared count
        val readList = ArrayList<NetworkEntity?>()
        f = 0
        while (f < n) {
            readList.add(NetworkEntity.read(i))
            f++
        }
        readEntries = readList.toTypedArray()
        this.entries = readEntries
        var next = i.readVarLong()
        while (true) {
            tag = next.toInt()
            if (tag == 0) {
                break
            }
            i.skipField(tag)
            next = i.readVarLong()
        }
        super.read(i)
    }

    companion object
}
