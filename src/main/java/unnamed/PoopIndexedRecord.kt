/*
 * Holds a VersionId index and a list of SessionInfoMessage items, written and read in the same
 * order: index, item count, each item, then a zero end tag. parseFrom creates an instance and
 * fills it through readFrom.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class PoopIndexedRecord : PoopSerializable {
    lateinit var index: VersionId
    var items: Array<SessionInfoMessage> = arrayOf()

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeMessage(index)
        out.writeVarInt(items.size)
        for (i in items) {
            out.writeMessage(i)
        }
        out.writeEnd(0)
    }

    @Throws(IOException::class)
    open fun readFrom(input: POOPInput) {
        index = VersionId.parse(input)
        val count = input.readVarint()
        // A negative count is rejected with IOException before any item is parsed.
        if (count < 0 || count > Int.MAX_VALUE) {
            throw IOException("Invalid item count: $count")
        }
        val list = ArrayList<SessionInfoMessage>()
        for (n in 0 until count) {
            list.add(SessionInfoMessage.parse(input))
        }
        // items is assigned only after every item parses; a failing parse throws with index
        // already replaced but the old items kept.
        items = list.toTypedArray()

        // Skip unknown fields until the terminating zero tag
        var tag = input.readVarint().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarint().toInt()
        }
    }

    companion object {
        @Throws(IOException::class)
        fun parseFrom(input: POOPInput): PoopIndexedRecord {
            val record = PoopIndexedRecord()
            record.readFrom(input)
            return record
        }
    }
}
