/*
 * A StringValueMessage that carries a text, an important flag and an optional expiry. writeTo
 * emits expireAt only when it is not -1. read picks it up from the tagged section and otherwise
 * leaves it at -1.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

class MessageNotice2 : StringValueMessage()
{
    lateinit var message: String;
    var important: Boolean = false
    var expireAt: Long = -1

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeUInt64(160L)
        out.writeString(this.message)
        out.writeBoolean(this.important)
        if (this.expireAt != -1L) {
            // Tag 4 shifted right by 2 gives field number 1, which is the case in read that fills
            // expireAt.
            out.writeUInt64(4L)
            out.writeUInt64(this.expireAt)
        }
        out.writeTag(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        this.message = input.readString()
        // readInt returns a number here, and only 1 counts as true.
        this.important = input.readInt() == 1

        // the optional fields end at a tag whose field number is 0
        loop@ while (true) {
            val tag = input.readUInt64().toInt()
            when (tag shr 2) {
                0 -> break@loop
                1 -> {
                    this.expireAt = input.readUInt64()
                }
                else -> input.skipField(tag)
            }
        }
        super.read(input)
    }

    companion object Factory
}
