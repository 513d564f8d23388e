/*
 * Serializes a request carrying belberixId: it writes its tagged string field, then a zero int,
 * then the superclass fields.
 */
package unnamed

import java.io.IOException

open class BelberixIdRequest : SequencedRequest() {
    lateinit var belberixId: String

    @Throws(IOException::class)
    override
    fun writeTo(out: PoopOutput) {
        out.writeVarint(TAG_BELBERIX_ID)
        out.writeString(belberixId)

        out.writeInt(0)
        super.writeTo(out)
    }

    companion object {
        const val TAG_BELBERIX_ID: Long = 10
    }
}
