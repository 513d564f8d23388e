/*
 * Writes groupId and a zero end marker before the base fields; writeTo throws if groupId was never
 * set.
 */
package unnamed

import java.io.IOException

abstract class PoopGroupEvent : PoopRequestBase() {
    lateinit var groupId: VersionId

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeMessage(groupId)
        out.writeEnd(0)
        super.writeTo(out)
    }

    companion object {}
}
