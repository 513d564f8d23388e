/*
 * Serializes a single session VersionId as a PoopRequestBase: a leading value, the message and a
 * zero tag, followed by the base fields.
 */
package unnamed

import java.io.IOException

class PsessionIdMessage : PoopRequestBase()
{
    lateinit var psessionId: VersionId;

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeUInt64(99L)
        out.writeMessage(this.psessionId)
        out.writeTag(0)
        super.writeTo(out)
    }

    companion object Factory
}
