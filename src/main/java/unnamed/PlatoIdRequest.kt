/*
 * Writes the varint 68, platoId, a 0 terminator, then SequencedRequest's data; platoId must be set
 * first.
 */
package unnamed

import java.io.IOException

open class PlatoIdRequest2 : SequencedRequest() {

    lateinit var platoId: String

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(68.toLong())
        out.write(platoId)
        out.write(0)
        super.writeTo(out)
    }

    companion object
}
