/*
 * Carries one poolId string as a PoolEvent with tag 30. On both write and read the string precedes
 * the zero terminator and the parent's fields. Writing before poolId is set throws
 * UninitializedPropertyAccessException.
 */
package unnamed

import plato.lib.common.POOPInput

class PoolIdMessage : PoolEvent() {

    override fun writeTo(out: PoopOutput) {
        out.writeLong(30)
        out.writeString(poolId)
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        poolId = input.readString()
        // Skip unknown fields until the zero terminator
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
        super.read(input)
    }

    lateinit var poolId: String

    companion object

}
