/*
 * Puts a one-field block (a leading 26, the flag and a zero terminator) in front of the
 * AddressedMessage data.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class ToggleMessage : unnamed.AddressedMessage() {

    var flag: Boolean = false
    @Throws(IOException::class)
    override fun writeTo(out: unnamed.PoopOutput)
    {
        out.writeLong(26L)

        out.writeBoolean(flag)

        out.writeByte(0)

        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(poopInput: POOPInput) {
        // Only a byte of 1 reads as true; any other value gives false.
        flag = poopInput.readByte().toInt() == 1

        loop@ while (true) {
            val tag = poopInput.readLong().toInt()

            when (tag) {
                0 -> break@loop

                else -> poopInput.skipField(tag)
            }
        }

        super.read(poopInput)
    }

    companion object {


    }
}
