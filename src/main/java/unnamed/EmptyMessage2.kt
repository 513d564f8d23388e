/*
 * Serializes a message that adds no fields of its own. writeTo emits a header varint and a zero
 * end tag ahead of the superclass output. read discards everything before that zero tag, then lets
 * the superclass parse the rest.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class EmptyMessage2 : StringValueMessage() {
    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        // The header is 18 shifted left three bits with 7 in the low bits, so the varint written
        // is 151.
        out.writeVarint((18 shl 3 or 7).toLong())

        out.writeTag(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        // skips every field up to the end tag
        while (true) {
            val tag = input.readVarint().toInt()
            if (tag == 0) {
                break
            }

            input.skipField(tag)
        }

        super.read(input)
    }

    companion object
}
