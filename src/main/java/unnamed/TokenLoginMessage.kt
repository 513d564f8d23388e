/*
 * Token login event 0x22 with a required token string and an optional length-prefixed authToken
 * under tag 0x5, followed by BaseMessage's sequence block.
 */
package unnamed

import plato.lib.common.POOPInput

open class TokenLoginMessage : BaseMessage() {

    lateinit var token: String
    var authToken: SessionToken? = null

    companion object {

    }

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(0x22)
        out.writeString(token)
        authToken?.let {
            out.writeVarLong(0x5)
            out.writeWithLength(it)
        }
        out.writeEnd(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        token = input.readString()
        loop@ while (true) {
            val tag = input.readVarLong().toInt()
            when (tag shr 2) {
                0 -> break@loop
                1 -> {
                    // Drops the length prefix written by writeWithLength before
                    // SessionToken.READER reads the token; tag 0x5 shifts to field 1.
                    input.readVarLong()
                    authToken = SessionToken.READER.read(input)
                }
                else -> input.skipField(tag)
            }
        }
        super.read(input)
    }
}
