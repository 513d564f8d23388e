/*
 * Serializes a message with no fields of its own. writeTo emits a leading 17 and an empty block,
 * read skips any tags up to the zero terminator, and both then defer to PoolEvent.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class KeepAliveAck : unnamed.PoolEvent() {

    @Throws(IOException::class)
    override fun writeTo(out: unnamed.PoopOutput)
    {
        out.writeLong(17L)

        out.writeByte(0)

        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(poopInput: POOPInput) {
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
