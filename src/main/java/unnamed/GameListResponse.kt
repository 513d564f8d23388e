/*
 * Serializes an active flag plus an array of UserStateChange items. writeTo emits the varint 77,
 * the flag, the count, each item and a 0 terminator before PublicGroupMessage's data. read mirrors
 * this from the flag onward, then skips tagged fields up to 0 and delegates to the parent.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class GameListResponse : PublicGroupMessage() {

    var active = false

    var items: Array<UserStateChange?> = arrayOfNulls(0)

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(77.toLong())
        out.write(active)
        out.writeVarLong(items.size.toLong())
        for (i in items.indices) {
            out.write(items[i])
        }
        out.write(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    public override fun read(i: POOPInput) {
        val flag = i.readByte()
        // Only a byte equal to 1 means active; 0 or any other value reads as false.
        active = flag.toInt() == 1
        val n: Int
        var f: Int
        val entries: Array<UserStateChange?>
        var tag: Int

        val count = i.readVarLong()
        // Negative or over-Int counts are rejected before toInt() so they cannot wrap; a count of
        // 0 leaves items empty.
        if (count < 0 || count > Int.MAX_VALUE) {
            throw IOException("Invalid item count: $count")
        }
        n = count.toInt()
        // Grow with the data actually read rather than trusting the declared count
        val readItems = ArrayList<UserStateChange?>()
        f = 0
        while (f < n) {
            readItems.add(UserStateChange.read(i))
            f++
        }
        entries = readItems.toTypedArray()
        items = entries
        // Skip any remaining fields up to the 0 terminator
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
