package unnamed

import plato.lib.common.POOPInput

/**
 * The public and private group list (0x35): the groups version that GroupManager saves, then the
 * count and the groups (GroupListEntry, written in place), then the 0 end marker and the BaseMessage
 * part.
 */
open class VersionedEntries : PoolEvent() {
    lateinit var version: VersionId
    var entries: Array<GroupListEntry> = arrayOf()

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(0x35)
        out.writeObject(version)
        out.writeVarLong(entries.size.toLong())
        for (entry in entries) {
            out.writeObject(entry)
        }
        out.writeEnd(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        version = VersionId.parse(input)
        val count = input.readVarLong()
        // A count that cannot be an array size throws before any group is read.
        require(count in 0..Int.MAX_VALUE) { "Invalid group count: $count" }
        val list = ArrayList<GroupListEntry>()
        for (i in 0 until count.toInt()) {
            list.add(GroupListEntry.parse(input))
        }
        entries = list.toTypedArray()
        var tag = input.readVarLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarLong().toInt()
        }
        super.read(input)
    }

    companion object
}
