/*
 * Serializes a session flag request as tag 3, then session id, delay and the enabled flag, then a
 * zero terminator, then the parent's fields.
 */
package unnamed

import java.io.IOException

open class SessionFlagMessage : SequencedRequest() {

    lateinit var psessionId: VersionId

    var enabled = false

    /**
     * Written as it is, -1 included.
     */
    var delay: Long = -1L

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(3)
        out.writeObject(psessionId)
        out.writeLong(delay)
        out.writeBoolean(enabled)

        out.writeInt(0)
        super.writeTo(out)
    }

    companion object
}
