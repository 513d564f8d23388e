/*
 * Serializes a player joining a session. The fields go out as session id, sequence and user id,
 * then a zero tag, then the BaseMessage fields.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

class PlayerSessionJoin : BaseMessage()
{
    lateinit var psessionId: VersionId;
    lateinit var userId: VersionId;
    var sequence: Long = -1

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeUInt64(5L)
        out.writeMessage(this.psessionId)
        out.writeUInt64(this.sequence)
        out.writeMessage(this.userId)
        out.writeTag(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        // The order must match writeTo exactly: psessionId, sequence, then userId. Swapping any
        // two of them would misread the stream.
        this.psessionId = VersionId.parse(input)
        this.sequence = input.readUInt64()
        this.userId = VersionId.parse(input)
        var tag = input.readUInt64().toInt()

        while (tag !== 0) {
            input.skipField(tag)
            tag = input.readUInt64().toInt()
        }
        super.read(input)
    }

    companion object Factory
}
