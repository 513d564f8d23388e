/*
 * Adds a message id and a sender id on top of PublicGroupBase. This block comes first in the
 * stream, so the full order is: these fields, a zero, the group fields, a zero, then the PoolEvent
 * data. read consumes them in that same order.
 */
package unnamed

import plato.lib.common.POOPInput

abstract class SenderMessage : PublicGroupBase() {
    var messageId: Long = -1
    lateinit var fromPublicUserId: VersionId

    override fun writeTo(out: PoopOutput) {
        out.write(messageId)
        out.write(fromPublicUserId)
        out.write(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        messageId = input.h()
        fromPublicUserId = VersionId.parse(input)
        // skip unknown fields up to the terminator
        while (true) {
            val nextHeader = input.h().toInt()
            if (nextHeader == 0) break
            input.a(nextHeader)
        }
        super.read(input)
    }

    companion object {

    }
}
