/*
 * Carries no fields of its own: write emits a header value and a zero terminator, and read skips
 * tagged data until a zero tag before the parent class reads.
 */
package unnamed

import plato.lib.common.POOPInput

open class PingMessage2 : GameEvent() {

    override fun write(out: PoopOutput) {
		out.writeLong(2L)
        out.writeInt(0)
        super.write(out)
    }

    override fun read(input: POOPInput) {
        var tag = input.readLong()
        while (tag.toInt() != 0) {
                input.skip(tag.toInt())
                tag = input.readLong()
        }
        super.read(input)
    }

    companion object {

    }
}
