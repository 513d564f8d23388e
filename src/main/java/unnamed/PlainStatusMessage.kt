/*
 * Serializes a StringValueMessage with tag 146 and no fields of its own. Reading skips tagged
 * fields up to a zero tag and then lets StringValueMessage read its part, so this class's part
 * always comes first.
 */
package unnamed

import plato.lib.common.POOPInput

class PlainStatusMessage : StringValueMessage() {
    override fun writeTo(out: PoopOutput) {
        out.writeLong(146)
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        // Skip unknown fields until the zero terminator
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
        super.read(input)
    }

    companion object
}
