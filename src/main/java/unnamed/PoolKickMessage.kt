/*
 * Pool kick event 0x1F: poolId and reason are required strings written and read in that order,
 * followed by an end marker and then AddressedMessage's fields through super; nonzero tags here
 * are skipped.
 */
package unnamed

import plato.lib.common.POOPInput

open class PoolKickMessage : AddressedMessage() {

    lateinit var poolId: String
    lateinit var reason: String

    companion object {

    }

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(0x1F)
        out.writeString(poolId)
        out.writeString(reason)
        out.writeEnd(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        poolId = input.readString()
        reason = input.readString()
        loop@ while (true) {
            val tag = input.readVarLong().toInt()
            when (tag) {
                0 -> break@loop
                else -> input.skipField(tag)
            }
        }
        super.read(input)
    }
}
