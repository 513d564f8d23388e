/*
 * Ranking message that writes a leading 48L, the member count, each entry as an object, a zero
 * terminator and then the base class fields. read starts at the count, rejects negative values,
 * reads each PoolRankEntry and skips unknown tags up to zero. It then hands off to the base class
 * in the same order as writeTo.
 */
package unnamed

import plato.lib.common.POOPInput

class UserRankingMessage : BaseMessage() {
    var members: Array<PoolRankEntry> = arrayOf()

    override fun writeTo(out: PoopOutput) {
        out.writeLong(48L)
        out.writeLong(members.size.toLong())
        for (value in members) {
            out.writeObject(value)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        val count = input.readLong()
        require(count >= 0) { "Invalid element count: $count" }
        val values = ArrayList<PoolRankEntry>()
        for (i in 0 until count) {
            values.add(PoolRankEntry.read(input))
        }
        members = values.toTypedArray()
        // Skip any remaining fields until the terminating zero tag
        while (true) {
            val tag = input.readLong().toInt()
            if (tag == 0) break
            input.skipField(tag)
        }
        super.read(input)
    }
}
