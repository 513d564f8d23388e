/*
 * Carries a counted array of entries on top of PoolEvent. Writing emits a fixed number, the entry
 * count and each entry, an end marker, then the parent's data. Reading takes the count, parses
 * that many entries in order, skips any extra fields up to a zero header and then reads the
 * parent. Each Entry has a required message and code plus an optional detail that is tagged as
 * field 1.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class EntriesMessage : PoolEvent() {

    var entries: Array<Entry> = emptyArray()

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x3E)
        out.writeLong(entries.size.toLong())

        for (item in entries) {
            out.writeObject(item)
        }

        // end of fields
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        val size = input.readLong()
        // A count outside 0..Int.MAX_VALUE, such as -1, fails before any entry is read.
        if (size < 0 || size > Int.MAX_VALUE) {
            throw IOException("Invalid entries count: $size")
        }
        val parsed = ArrayList<Entry>()
        for (i in 0 until size) {
            parsed.add(Entry.parse(input))
        }
        entries = parsed.toTypedArray()

        var field = input.readLong().toInt()
        while (field != 0) {
            // skip unknown field
            input.skipField(field)
            field = input.readLong().toInt()
        }

        super.read(input)
    }

    open class Entry : PoopSerializable {
        lateinit var msg: String
        var code: Long = -1
        /**
         * -1 means unset: write leaves detail out, and a reader that sees no field 1 keeps -1.
         */
        var detail: Long = -1

        @Throws(IOException::class)
        override fun write(out: PoopOutput) {
            out.writeString(msg)
            out.writeLong(code)
            // optional field 1, written only when set
            if (detail != -1L) {
                out.writeLong(1L shl 2)
                out.writeLong(detail)
            }
            // end of fields
            out.writeInt(0)
        }

        @Throws(IOException::class)
        open fun read(input: POOPInput) {
            msg = input.readString()
            code = input.readLong()

            var field = input.readLong().toInt()

            // The field number is the header shifted right by 2, so the header 4 written above
            // gives 1, and any header from 0 to 3 ends the loop.
            while (field shr 2 != 0) {
                when (field shr 2) {
                    1 -> {
                        detail = input.readLong()
                    }
                    else -> {
                        // skip unknown field
                        input.skipField(field)
                    }
                }
                field = input.readLong().toInt()
            }
        }

        companion object {
            @Throws(IOException::class)
            fun parse(input: POOPInput): Entry {
                return Entry().apply { read(input) }
            }
        }

    }

    companion object
}
