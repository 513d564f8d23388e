/*
 * Writes a fixed varint, the item count, each UserIdentity message and a zero end marker, then the
 * base request fields.
 */
package unnamed

import java.io.IOException

open class PoopEventList : PoopRequestBase() {
    var items: Array<UserIdentity> = arrayOf()

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarint(86)
        out.writeVarInt(items.size)
        for (i in items) {
            out.writeMessage(i)
        }
        out.writeEnd(0)
        super.writeTo(out)
    }

    companion object {}
}
