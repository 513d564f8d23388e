/*
 * A message with no fields of its own: writeTo emits the varint 145 and a 0 terminator before the
 * parent's data.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class EmptyResponse : StringValueMessage() {

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(145.toLong())
        out.write(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    public override fun read(i: POOPInput) {
        var tag: Int

        // Any non-zero tag goes to skipField, so unknown fields are tolerated; only 0 ends this
        // part before super.read.
        var next = i.readVarLong()
        while (true) {
            tag = next.toInt()
            if (tag == 0) {
                break
            }
            i.skipField(tag)
            next = i.readVarLong()
        }
        super.read(i)
    }

    companion object
}
