/*
 * Message with a VersionId and a counted array of PoolListEntry records, each an id string plus
 * info bytes. Write emits a leading value (4 shl 3, which is 32), the version, the count, every
 * entry and a zero, then the base output. Read parses the version and entries in the same order,
 * consumes values until a zero, then calls the base read. PoolListEntry follows the same pattern
 * and is built through its companion read.
 */
package unnamed

import plato.lib.common.POOPInput

open class VersionedItemsMessage : BaseMessage() {
    lateinit var version: VersionId
    var entries: Array<PoolListEntry> = arrayOf()

    override fun writeTo(out: PoopOutput) {
        out.c((4 shl 3).toLong())
        out.a(version)
        out.c(entries.size.toLong())
        for (e in entries) {
            out.a(e)
        }
        out.a(0)
        super.writeTo(out)
    }
    open class PoolListEntry: PoopSerializable{
        lateinit var id:String
        lateinit var info:ByteArray
        override fun writeTo(out: PoopOutput) {
            out.a(id)
            out.writeBytes(info)
            out.a(0)
        }
        open fun read(input: POOPInput) {
            var fidfn: Int

            // id is read before info, matching the order writeTo uses.
            id = input.f()
            info = input.d()

            // Skip remaining fields up to the 0 terminator
            do {
                fidfn = input.h().toInt()
                when (fidfn) {
                    0 -> {
                    }
                    else -> input.a(fidfn)
                }
            } while (fidfn != 0)
        }

        companion object {
            fun read(input: POOPInput): PoolListEntry {
                val i = PoolListEntry()
                i.read(input)
                return i
            }
        }
    }
    override fun read(input: POOPInput) {
        var fidfn: Int

        version = VersionId.parse(input)
        // Entries are parsed one after another from the same stream, so each PoolListEntry read
        // has to consume its own values, including its closing zero, before the next entry starts.
        entries = (0..(input.h().toInt()-1)).map { PoolListEntry.read(input) }.toTypedArray()

        // Skip remaining fields up to the 0 terminator
        do {
            fidfn = input.h().toInt()
            when (fidfn) {
                0 -> {
                }
                else -> input.a(fidfn)
            }
        } while (fidfn != 0)

        super.read(input)
    }

    companion object {
    }
}
