/*
 * A BaseMessage with no fields of its own. writeTo emits a leading value and a zero tag before the
 * base fields. read skips any tagged fields up to a zero tag and then hands off to BaseMessage.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

class EmptyPayloadMessage : BaseMessage()
{
    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeUInt64(42L)
        out.writeTag(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        var tag = input.readUInt64().toInt()

        while (tag !== 0) {
            input.skipField(tag)
            tag = input.readUInt64().toInt()
        }
        super.read(input)
    }

    companion object Factory
}
