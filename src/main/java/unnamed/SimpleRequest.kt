/*
 * Request with no fields of its own. writeTo emits tag 152 and a zero terminator, and read skips
 * tagged fields up to a zero tag; the StringValueMessage parent then handles its own part.
 */
package unnamed

import plato.lib.common.POOPInput

open class SimpleRequest : StringValueMessage() {
    companion object {
    }

    override fun writeTo(out: PoopOutput) {
        out.writeLong(152L)
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        var tag = input.readLong()
        while (tag.toInt() != 0) {
            input.skipField(tag.toInt())
            tag = input.readLong()
        }
        super.read(input)
    }
}
