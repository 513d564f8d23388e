/*
 * Serializes a text, a flag and an optional byte payload ahead of the game-session fields, in the
 * same order in writeTo and read.
 */
package unnamed

import plato.lib.common.POOPInput

abstract class MoveUpdatePacket : GameSessionPacket() {

    lateinit var text: String
    var flag = false
    var payload2: ByteArray? = null

    override fun writeTo(out: PoopOutput) {
        out.write(text)
        out.write(flag)
        payload2?.let {
            // Header 0x0b is 11, and 11 shr 2 gives 2, the field number that read stores into
            // payload2.
            out.write(0x0bL)
            out.write(it)
        }
        out.write(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        text = input.f()
        flag = input.c().toInt() == 1
        // read optional fields until the terminator, skipping unknown ones
        while (true) {
            val nextHeader = input.h().toInt()
            // Any header from 0 to 3 shifts down to 0 and ends the list.
            if ((nextHeader shr 2) == 0) break
            when (nextHeader shr 2) {
                0x02 -> payload2 = input.d()
                else -> input.a(nextHeader)
            }
        }
        super.read(input)
    }

    companion object {

    }
}
