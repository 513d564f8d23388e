/*
 * Writes 31, then sequence after a 4 unless it still holds the -1 unset value, then 0 and the
 * AbstractIdPacket fields.
 */
package unnamed

open class SequencedMessage : AbstractIdPacket() {
    var sequence: Long = -1

    override fun writeTo(out: PoopOutput) {
        out.c(31L)
        if (sequence != -1L) {
            out.c(4L)
            out.c(sequence)
        }
        out.a(0)
        super.writeTo(out)
    }
}
