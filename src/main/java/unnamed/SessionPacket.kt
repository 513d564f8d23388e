/*
 * Writes psessionId after tag 13, a zero end marker, then SequencedRequest's fields.
 */
package unnamed

class SessionPacket : SequencedRequest() {
    lateinit var psessionId: VersionId

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(13)
        out.write(psessionId)
        out.writeVarInt(0)
        super.writeTo(out)
    }

    companion object
}
