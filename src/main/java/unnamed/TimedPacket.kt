/*
 * Writes timestamp2 (default -1), an optional tag-5 length-prefixed sessionId, a zero end marker,
 * then SequencedRequest's fields.
 */
package unnamed

abstract class TimedPacket : SequencedRequest() {
    var sessionId: VersionId? = null
    var timestamp2 = -1L

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(timestamp2)
        sessionId?.let {
            out.writeVarLong(5)
            out.writeWithLength(it)
        }
        out.writeVarInt(0)
        super.writeTo(out)
    }

    companion object
}
