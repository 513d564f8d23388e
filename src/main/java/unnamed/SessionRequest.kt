/*
 * Serializes a session id, a nested event and an optional length-prefixed id, ended by a zero
 * marker. parse builds an instance and fills it through readFrom in the same order.
 */
package unnamed

import plato.lib.common.POOPInput

class SessionRequest : PoopSerializable {
    lateinit var psessionId: VersionId
    lateinit var conversation: BasePoopEvent
    var optionalId: VersionId? = null

    override fun write(out: PoopOutput) {
        out.write(psessionId)
        out.write(conversation)
        optionalId?.let {
            out.writeVarLong(5)
            out.writeWithLength(it)
        }
        out.writeVarInt(0)
    }

    private fun readFrom(input: POOPInput) {
        psessionId = VersionId.parse(input)
        conversation = BasePoopEvent.parse(input)
        var tag: Int
        // optional fields until the end marker, unknown ones are skipped
        while (true) {
            tag = input.readVarLong().toInt()
            // tag shr 2 picks the field: tag 5 gives 1 for optionalId, whose length varlong is
            // read and discarded, and tags 0 to 3 give 0 and return.
            when (tag shr 2) {
                0 -> return
                1 -> {
                    input.readVarLong()
                    optionalId = VersionId.parse(input)
                }
                else -> input.skipField(tag)
            }
        }
    }

    companion object {
        fun parse(input: POOPInput): SessionRequest {
            val result = SessionRequest()
            result.readFrom(input)
            return result
        }
    }
}
