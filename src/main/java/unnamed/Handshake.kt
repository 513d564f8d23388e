/*
 * Serialises a handshake as type value 26, two VersionId objects, an optional session id and a
 * zero terminator, followed by the parent's fields.
 */
package unnamed

import java.io.IOException

public class Handshake: AbstractPoopMessage() {
    public lateinit var who: VersionId
    public lateinit var version: VersionId
    public var sessionId: Long = -1

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(26)

        out.writeObject(who)

        out.writeObject(version)

        // -1 means no session, so the field is left out entirely.
        if (sessionId != -1L) {
            out.writeLong(4) // tag (1 => 0)

            out.writeLong(sessionId)
        }

        out.writeInt(0) // no more fields in this object

        super.writeTo(out)
    }

    companion object

}
