/*
 * Serializes an optional nested BasePoopEvent addressee as tagged field 1, followed by a zero
 * terminator. readFrom parses it back by looping over tags until it reaches that terminator, and
 * it skips unknown fields. parse in the companion creates a fresh instance and fills it through
 * readFrom.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

open class Addressed : PoopSerializable {

    var addressee: BasePoopEvent? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        if (addressee != null) {
            out.writeVarint(5)
            out.writeNestedMessage(addressee!!)
        }
        out.writeInt(0)
    }


    @Throws(IOException::class)
    open fun readFrom(input: POOPInput) {
        while (true) {
            val tag = input.readVarint()
            // The field number is the tag shifted right by two, so the 5 written above yields
            // field 1. Any tag from 0 to 3 ends the loop, the same as the terminator.
            when (tag.toInt() shr 2) {
                0 -> return
                1 -> {
                    // A varint that precedes the nested message is read and discarded before
                    // BasePoopEvent.parse takes over the stream.
                    input.readVarint()
                    addressee = BasePoopEvent.parse(input)
                }
                else -> {
                    input.skipField(tag.toInt())
                }
            }
        }
    }

    companion object {

        @Throws(IOException::class)
        fun parse(input: POOPInput): Addressed {
            val result = Addressed()
            result.readFrom(input)
            return result
        }
    }
}
