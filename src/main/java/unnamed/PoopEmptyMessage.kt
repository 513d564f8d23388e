/*
 * Adds no fields: it writes 92 and a zero ahead of TimedPacket's fields.
 */
package unnamed

open class PoopEmptyMessage : TimedPacket() {
    override fun writeTo(out: PoopOutput) {
        out.writeLong(92)
        out.writeInt(0)

        super.writeTo(out)
    }

    companion object
}
