/*
 * Serializes a count-prefixed array of UserProfilePacket items, then an optional IdList as sized
 * tagged field 1, then a zero terminator and BaseMessage's fields.
 */
package unnamed

import plato.lib.common.POOPInput

open class UuidListMessage : BaseMessage() {
    var uuidList: IdList? = null
    var items: Array<UserProfilePacket> = arrayOf()

    override fun writeTo(out: PoopOutput) {
        out.writeLong(76)
        out.writeLong(items.size.toLong())
        for (item in items) {
            out.writeObject(item)
        }
        if (uuidList != null) { out.writeLong(5); out.writeSizedObject(uuidList!!) }
        out.writeInt(0)

        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        run {
            val n = input.readLong()
            // A count below 0 or above Int.MAX_VALUE throws IllegalArgumentException. A count of 0
            // leaves items empty.
            require(n in 0..Int.MAX_VALUE) { "Invalid item count: $n" }
            val list = ArrayList<UserProfilePacket>()
            for (i in 0 until n) {
                list.add(UserProfilePacket.read(input))
            }
            items = list.toTypedArray()
        }

        var tag = input.readLong().toInt()
        while ((tag shr 2) != 0) {
            when (tag shr 2) {
                1 -> {
                    // Consumes the length written ahead of the sized IdList. The parser does not
                    // use it.
                    input.readLong()
                    uuidList = IdList.read(input)
                }
                else -> input.skipField(tag)
            }

            tag = input.readLong().toInt()
        }

        super.read(input)
    }

    companion object
}
