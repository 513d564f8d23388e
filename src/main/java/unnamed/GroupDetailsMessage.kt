/*
 * A BaseMessage holding a list of Entry records, each a VersionId and a timestamp. writeTo emits
 * type code 46, a varint entry count, each entry as a message, a zero terminator and then the base
 * fields. read starts at the count, because the type code is not read back here. Both the outer
 * message and each Entry skip nonzero tags until they reach a zero one.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

open class GroupDetailsMessage : BaseMessage() {


    var entries: Array<Entry> = arrayOf()


    open class Entry : PoopSerializable {
        lateinit var who: VersionId
        var timestamp: Long = -1

        @Throws(IOException::class)
        override fun writeTo(out: PoopOutput) {
            // who and timestamp are written untagged, so the reader must take them in this order.
            // A timestamp of -1 is written as it is.
            out.writeMessage(who)
            out.writeVarint(timestamp)
            out.writeInt(0)
        }

        @Throws(IOException::class)
        open fun readFrom(input: POOPInput) {
            who = VersionId.parse(input)
            timestamp = input.readVarint()
            var tag = input.readVarint()
            while (true) {
                // The full tag is compared with zero. A nonzero tag is skipped and the next tag is
                // read.
                when (tag.toInt()) {
                    0 -> return
                    else -> input.skipField(tag.toInt())
                }
                tag = input.readVarint()
            }
        }

        companion object {

            @Throws(IOException::class)
            fun parse(input: POOPInput): GroupDetailsMessage.Entry {
                val entry = Entry()
                entry.readFrom(input)
                return entry
            }
        }
    }

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarint(46)
        out.writeVarint(entries.size.toLong())

        for (x in entries) {
            out.writeMessage(x)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        val chunksLen = input.readVarint()
        // A count that is negative or beyond Int range is rejected before any entry is parsed.
        if (chunksLen < 0 || chunksLen > Int.MAX_VALUE) {
            throw IOException("invalid length")
        }
        val chunks = ArrayList<Entry>()
        for (i in 0 until chunksLen.toInt()) {
            chunks.add(Entry.parse(input))
        }

        this.entries = chunks.toTypedArray()
        var tag = input.readVarint()
        while (true) {
            when (tag.toInt()) {
                0 -> break
                else -> input.skipField(tag.toInt())
            }
            tag = input.readVarint()
        }

        super.read(input)
    }
}
