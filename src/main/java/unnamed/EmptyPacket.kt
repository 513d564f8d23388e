/*
 * Writes a fixed leading value and a zero terminator with no fields of its own, and reads back any
 * trailing indexes before passing on to the superclass.
 */
package unnamed

import plato.lib.common.POOPInput

open class EmptyPacket : StringValueMessage() {


    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x94)

        out.write(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {

        // Each nonzero index read here is handed to input.a; the first zero index ends the loop,
        // and the superclass then reads its own part from the same position.
        var idx = input.h()
        while (true) {
            val fieldIndex = idx.toInt()
            if (fieldIndex == 0) {
                break
            } else {
                input.a(fieldIndex)
            }
            idx = input.h()
        }
        super.read(input)
    }

    companion object
}
