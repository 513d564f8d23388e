/*
 * Writes only the 0x1e type tag and a zero end marker, then SequencedRequest's fields.
 */
package unnamed

class UploadTokenRequest: SequencedRequest() {

    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x1e)
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object {
    }
}
