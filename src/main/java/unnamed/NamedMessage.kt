/*
 * A StringValueMessage that adds an oldName string. writeTo emits type code 159, oldName, a zero
 * terminator and then the parent's fields. read consumes oldName, skips tags until it reads a zero
 * and passes the rest to the parent.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

open class NamedMessage : StringValueMessage() {
    lateinit var oldName: String

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarint(159)
        out.writeString(oldName)
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        this.oldName = input.readString()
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
