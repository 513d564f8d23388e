/*
 * Serializes a session id and an optional payload ahead of the PoolEvent block. writeTo emits a
 * leading 47, the id, the payload under tag 7 when it is set, and a zero terminator. read starts
 * at the id and parses it directly, because the id was written with writeObject and not
 * writeSizedObject.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class SessionPayloadMessage : unnamed.PoolEvent() {

    lateinit var psessionId: unnamed.VersionId

    var payload: ByteArray? = null
    @Throws(IOException::class)
    override fun writeTo(out: unnamed.PoopOutput)
    {
        out.writeLong(47L)
        out.writeObject(psessionId)

        payload?.let  {
            out.writeLong(7L)
            out.writeBytes(it)
        }

        out.writeByte(0)

        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(poopInput: POOPInput) {
        psessionId = unnamed.VersionId.parse(poopInput)

        // Tagged optional fields, terminated by 0; unknown tags are skipped
        loop@ while (true) {
            val tag = poopInput.readLong().toInt()

            when (tag shr 2) {
                0 -> break@loop

                // Tag 7 shr 2 gives 1, which is the payload; if that tag is absent, payload stays
                // null.
                1 -> payload = poopInput.readBytes()

                else -> poopInput.skipField(tag)
            }
        }

        super.read(poopInput)
    }

    companion object {


    }
}
