/*
 * Writes the varint 39, email, a 0 terminator, then SequencedRequest's data; email must be set
 * first.
 */
package unnamed

import java.io.IOException

open class EmailRequest : SequencedRequest() {

    lateinit var email: String

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(39.toLong())
        out.write(email)
        out.write(0)
        super.writeTo(out)
    }

    companion object
}
