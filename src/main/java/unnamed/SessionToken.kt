/*
 * Holds a token string and an expiry value. write emits both followed by a zero tag. read takes
 * them in the same order and skips unknown tagged fields until that zero tag.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

class SessionToken : PoopSerializable
{
    lateinit var token: String;
    var expiry: Long = -1

    @Throws(IOException::class)
    override fun write(out: PoopOutput) {
        out.writeString(this.token)
        out.writeUInt64(this.expiry)
        out.writeTag(0)
    }

    @Throws(IOException::class)
    fun read(input: POOPInput) {
        this.token = input.readString()
        this.expiry = input.readUInt64()
        var tag = input.readUInt64().toInt()

        while (tag !== 0) {
            input.skipField(tag)
            tag = input.readUInt64().toInt()
        }
    }

    companion object READER {
        @Throws(IOException::class)
        fun read(input: POOPInput): SessionToken {
            val nf = SessionToken()
            nf.read(input)
            return nf
        }
    }
}
