/*
 * Serializes a list of entries plus an optional name, placed in front of the GameSessionPacket
 * data. writeTo emits a leading 37, the entry count and each entry, the name under tag 6 when set,
 * a zero terminator and then the superclass block. read starts at the count, rebuilds each entry
 * through Entry.parseFrom, reads the tagged name and then calls super.read. Entry carries one row:
 * three fixed longs and four optional fields whose absence is marked by sentinel values.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class EntryListMessage : unnamed.GameSessionPacket() {

    var name: String? = null
    var entries: Array<unnamed.EntryListMessage.Entry> = arrayOf()
    @Throws(IOException::class)
    override fun writeTo(out: unnamed.PoopOutput)
    {
        out.writeLong(37L)

        out.writeLong(entries.size.toLong())

        val length = entries.size
        for (i in 0 until length) {
            out.writeObject(entries[i])
        }

        name?.let  {
            out.writeLong(6L)
            out.writeString(it)
        }

        out.writeByte(0)

        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(poopInput: POOPInput) {
        val entryCount = poopInput.readLong()
        // Counts outside 0..Int.MAX_VALUE are rejected before any entry is read, so a corrupt
        // length fails with IOException instead of being truncated by toInt; a count of 3 reads
        // exactly three entries.
        if (entryCount < 0 || entryCount > Int.MAX_VALUE) {
            throw IOException("Invalid array length: $entryCount")
        }
        val entryList = ArrayList<unnamed.EntryListMessage.Entry>()
        for (i in 0 until entryCount.toInt()) {
            entryList.add(unnamed.EntryListMessage.Entry.parseFrom(poopInput))
        }
        entries = entryList.toTypedArray()

        loop@ while (true) {
            val tag = poopInput.readLong().toInt()

            when (tag shr 2) {
                0 -> break@loop

                1 -> name = poopInput.readString()

                else -> poopInput.skipField(tag)
            }
        }

        super.read(poopInput)
    }

    open class Entry() : unnamed.PoopSerializable {

        var roomId: Long = -1
        var userId: Long = -1
        var timestamp: Long = -1
        /**
         * Long.MIN_VALUE marks startValue and endValue as absent, so only other values are
         * written, using writeSignedLong so that negative values are allowed.
         */
        var startValue: Long = Long.MIN_VALUE
        var endValue: Long = Long.MIN_VALUE
        /**
         * -1 marks count as absent, so a count of exactly -1 is never sent.
         */
        var count: Long = -1
        var uuid: unnamed.VersionId? = null
        @Throws(IOException::class)
        override fun writeTo(out: unnamed.PoopOutput)
        {
            out.writeLong(roomId)
            out.writeLong(userId)
            out.writeLong(timestamp)

            if (startValue != Long.MIN_VALUE) {
                out.writeLong(4L)
                out.writeSignedLong(startValue)
            }

            if (endValue != Long.MIN_VALUE) {
                out.writeLong(8L)
                out.writeSignedLong(endValue)
            }

            if (count != -1L) {
                out.writeLong(12L)
                out.writeLong(count)
            }

            uuid?.let  {
                out.writeLong(17L)
                out.writeSizedObject(it)
            }

            out.writeByte(0)
        }

        @Throws(IOException::class)
        open fun readFrom(poopInput: POOPInput) {
            roomId = poopInput.readLong()
            userId = poopInput.readLong()
            timestamp = poopInput.readLong()

            loop@ while (true) {
                val tag = poopInput.readLong().toInt()

                // The tags 4, 8, 12 and 17 written above shift down to 1, 2, 3 and 4; any field
                // whose tag is missing keeps its sentinel default.
                when (tag shr 2) {
                    0 -> break@loop

                    1 -> startValue = poopInput.readSignedLong()

                    2 -> endValue = poopInput.readSignedLong()

                    3 -> count = poopInput.readLong()

                    4 -> {
                        // Discards the size prefix that writeSizedObject put in front of the uuid.
                        poopInput.readLong()

                        uuid = unnamed.VersionId.parse(poopInput)
                    }

                    else -> poopInput.skipField(tag)
                }
            }
        }

        companion object {
            @Throws(IOException::class)
            fun parseFrom(poopInput: POOPInput): Entry {
                val result = Entry()
                result.readFrom(poopInput)
                return result
            }
        }
    }

    companion object {


    }
}
