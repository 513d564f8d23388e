/*
 * Serializes a list of SkuPurchase entries as a long count, each entry in order, then a zero tag;
 * reading mirrors that and skips any tagged fields before the zero.
 */
package unnamed

import plato.lib.common.POOPInput

open class EntryList : PoopSerializable {
    var entries: Array<SkuPurchase> = emptyArray()

    override fun writeTo(out: PoopOutput) {
        out.writeLong(entries.size.toLong())
        for (i in entries.indices) {
            out.writeObject(this.entries[i])
        }
        out.writeInt(0)
    }

    open fun readFrom(input: POOPInput) {
        val count = input.readLong().toInt()

        entries = Array<SkuPurchase>(count) { SkuPurchase.create(input) }
        // With no extra fields the first tag read is 0 and the loop body never runs.
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
    }

    companion object {
        fun read(input: POOPInput): EntryList {
            val out = EntryList()
            out.readFrom(input)
            return out
        }
    }
}
