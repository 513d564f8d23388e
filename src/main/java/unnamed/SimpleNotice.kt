/*
 * Event with no fields of its own. writeTo emits tag 1 and a zero terminator, and readFrom skips
 * tagged fields up to a zero tag; the PoopEvent parent then handles its own part.
 */
package unnamed

import plato.lib.common.POOPInput

open class SimpleNotice : PoopEvent() {
    companion object {
    }

    override fun writeTo(out: PoopOutput) {
        out.writeLong(1L)
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun readFrom(input: POOPInput) {
        var tag = input.readLong()
        while (tag.toInt() != 0) {
            input.skipField(tag.toInt())
            tag = input.readLong()
        }
        super.readFrom(input)
    }
}
