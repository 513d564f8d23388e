/*
 * Writes the varint 55, version, a 0 terminator, then SequencedRequest's data; version must be set
 * first.
 */
package unnamed

import java.io.IOException

open class VersionRequest : SequencedRequest() {

    lateinit var version: VersionId

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(55.toLong())
        out.write(version)
        out.write(0)
        super.writeTo(out)
    }

    companion object
}
