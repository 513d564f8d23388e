/*
 * Writes poolId after tag 38 and a zero end marker, then the superclass's fields; read takes
 * poolId first and skips tagged fields up to the zero marker.
 */
package unnamed

import plato.lib.common.POOPInput

class PoolIdPacket : PoolEvent() {
    lateinit var poolId: String

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(38)
        out.writeString(poolId)
        out.writeVarInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        poolId = input.readString()
        var tag: Int
        while ((input.readVarLong().toInt()).also { tag = it } != 0) {
            input.skipField(tag)
        }
        super.read(input)
    }

    companion object
}
