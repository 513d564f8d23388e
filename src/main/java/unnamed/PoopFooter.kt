/*
 * Writes a fixed varint and a zero end marker ahead of the base request fields.
 */
package unnamed

import java.io.IOException

open class PoopFooter : PoopRequestBase() {
    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarint(32)
        out.writeEnd(0)
        super.writeTo(out)
    }

    companion object {}
}
