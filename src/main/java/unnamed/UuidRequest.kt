/*
 * Carries an optional uuid. writeTo emits the varint 149 and, when uuid is set, tag 5 with the
 * value via writeWithLength, then 0 and the parent's data.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class UuidRequest : StringValueMessage() {

    @JvmField
    var uuid: VersionId? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(149.toLong())
        if (uuid != null) {
            out.writeVarLong(5.toLong())
            out.writeWithLength(uuid!!)
        }
        out.write(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    public override fun read(i: POOPInput) {
        var tag: Int
        var fieldNumber: Int

        // The field number sits above the two low tag bits; 0 ends the message
        while (true) {
            tag = i.readVarLong().toInt()
            fieldNumber = tag shr 2
            if (fieldNumber == 0) {
                break
            }
            // Tag 5 gives 5 shr 2 = 1, the only field parsed. Other field numbers are skipped, and
            // tags 0 to 3 all end the loop.
            if (fieldNumber != 1) {
                i.skipField(tag)
                continue
            }
            i.readVarLong()
            uuid = VersionId.parse(i)
        }
        super.read(i)
    }

    companion object
}
