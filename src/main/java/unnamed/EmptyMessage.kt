/*
 * Message with no fields of its own: writeTo emits a zero long and a zero int before the parent's
 * data, and readFrom skips tagged fields until it reads tag 0.
 */
package unnamed

import java.io.IOException

import plato.lib.common.POOPInput

public class EmptyMessage: BasePoopEvent() {

    @Throws(IOException::class)
	override fun writeTo(out: PoopOutput) {
        out.writeLong(0)
        out.writeInt(0)

        super.writeTo(out)
    }

    @Throws(IOException::class)
	override fun readFrom(input: POOPInput) {
        var tag = input.readLong()
        while (tag.toInt() != 0) {
            input.handleUnknownTag(tag.toInt())

            tag = input.readLong()
        }

        super.readFrom(input)
    }

    companion object

}
