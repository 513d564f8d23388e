/*
 * Writes the invitation text under tag 35, then the 0 that ends its fields, before the
 * superclass's. Reading takes the text, skips fields up to a 0, then reads the superclass.
 */
package unnamed

import plato.lib.common.POOPInput

open class AppInvitationMessage : BaseMessage() {
    companion object;

    lateinit var text: String

    override fun writeTo(out: PoopOutput) {
        out.writeLong(35L)
        out.writeString(text)
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        text = input.readString()
        // skip unknown fields up to the terminating zero tag
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
        super.read(input)
    }
}
