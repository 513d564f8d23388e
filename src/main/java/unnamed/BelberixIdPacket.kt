/*
 * Writes tag 1 and belberixId, a zero end marker, then the superclass's fields.
 */
package unnamed

class BelberixIdPacket : SequencedRequest() {
    lateinit var belberixId: String
    override fun writeTo(out: PoopOutput) {

        out.writeVarLong(1)
        out.writeString(belberixId)
        out.writeVarInt(0)
        super.writeTo(out)
    }

    companion object
}
