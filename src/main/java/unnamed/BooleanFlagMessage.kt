/*
 * Adds a boolean flag to StringValueMessage. writeTo emits the tagged flag, a zero int, then the
 * parent's fields. read takes an int of 1 as true, skips tagged fields until a zero tag, then lets
 * the parent read.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class BooleanFlagMessage : StringValueMessage() {

    var enabled: Boolean = false

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarint(TAG_ENABLED)
        out.writeBoolean(enabled)

        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        enabled = input.readInt() == 1

        var tag = input.readTag().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readTag().toInt()
        }

        super.read(input)
    }

    companion object {
        private const val TAG_ENABLED = 162L
    }
}
