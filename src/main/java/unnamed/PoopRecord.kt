/*
 * Writes a long of 154 and an int of 0 before the base message. When reading, tagged fields are
 * skipped until a zero tag, and the base read then handles the rest.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class PoopRecord() : StringValueMessage() {
    companion object

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(154L)
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        // Skip every field until the terminating zero tag
        while (true) {
            val tag = input.readLong().toInt()
            if (tag == 0) break
            input.skipField(tag)
        }
        super.read(input)
    }
}
