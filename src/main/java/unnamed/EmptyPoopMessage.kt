/*
 * Adds no fields of its own to StringValueMessage: writing emits a fixed number and an end marker
 * before the parent's data, and reading skips headers until zero, then reads the parent.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class EmptyPoopMessage : StringValueMessage() {

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x99)
        // end of fields
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        var field = input.readLong().toInt()

        while (field != 0) {
            // skip unknown field
            input.skipField(field)
            field = input.readLong().toInt()
        }

        super.read(input)
    }

    companion object
}
