/*
 * Holds two optional item id strings and writes each as a tagged field when it is set, ending with
 * a zero. readFrom loops over tags, skips unknown ones and leaves unset fields null. Tags 6 and 10
 * are fields 1 and 2 shifted left by two, with 2 in the low bits for strings.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

open class ItemRelationships : PoopSerializable {

    var itemId: String? = null
    var relatedItemId: String? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        if (itemId != null) {
            out.writeVarint(6)
            out.writeString(itemId!!)
        }
        if (relatedItemId != null) {
            out.writeVarint(10)
            out.writeString(relatedItemId!!)
        }
        out.writeInt(0)
    }

    @Throws(IOException::class)
    open fun readFrom(input: POOPInput) {
        while (true) {
            val tag = input.readVarint()
            // Only tag shr 2 is checked, so the low kind bits are ignored and tags 0 to 3 all end
            // the loop.
            when (tag.toInt() shr 2) {
                0 -> return
                1 -> itemId = input.readString()
                2 -> relatedItemId = input.readString()
                else -> input.skipField(tag.toInt())
            }
        }
    }

    companion object {

        @Throws(IOException::class)
        fun parse(input: POOPInput): ItemRelationships {
            val result = ItemRelationships()
            result.readFrom(input)
            return result
        }
    }
}
