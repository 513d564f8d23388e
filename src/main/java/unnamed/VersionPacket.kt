/*
 * Writes 72, the version id and 0, then SequencedRequest's output; version must be set first.
 */
package unnamed

open class VersionPacket : SequencedRequest() {

    lateinit var version: VersionId

    override fun writeTo(p1: PoopOutput) {
        p1.c(72L)
        p1.a(version)
        p1.a(0)

        super.writeTo(p1)
    }

    companion object
}
