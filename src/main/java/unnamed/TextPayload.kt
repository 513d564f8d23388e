/*
 * Writes a text event as a tag, the string, a zero terminator and then the parent's fields.
 * Reading takes the string, then skips any fields up to the zero tag.
 */
package unnamed

import plato.lib.common.POOPInput

public open class TextPayload : PoolEvent() {
    public lateinit var text: String

    public override fun writeTo(out: PoopOutput) {
        out.writeLong(23)
        out.writeString(this.text)
        out.writeInt(0)
        super.writeTo(out)
    }

    public override fun read(input: POOPInput) {
        this.text = input.readString()
        // Skip any further fields up to the terminating zero tag
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
        super.read(input)
    }

    public companion object
}
