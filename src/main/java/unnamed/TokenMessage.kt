/*
 * Writes a fixed number, the token string and an end marker before the parent request's data;
 * token must be set first.
 */
package unnamed

import java.io.IOException

open class TokenMessage : SequencedRequest() {

    lateinit var token: String

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x0F)
        out.writeString(token)
        // end of fields
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object
}
