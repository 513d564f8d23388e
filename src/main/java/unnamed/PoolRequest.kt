/*
 * Two pool-id writers. PoolRequest2 writes the varint 48 and poolId, adds referenceId under tag 5
 * via writeWithLength only when it is non-null, then writes 0. PoolRequest passes a computed
 * number, poolId and 0 to the output's methods c and a, then defers to PoopRequestBase.
 */
package unnamed

import java.io.IOException

open class PoolRequest2 : SequencedRequest() {

    lateinit var poolId: String

    @JvmField
    var referenceId: VersionId? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(48.toLong())
        out.write(poolId)
        if (referenceId != null) {
            out.writeVarLong(5.toLong())
            out.writeWithLength(referenceId!!)
        }
        out.write(0)
        super.writeTo(out)
    }

    companion object
}

open class PoolRequest : PoopRequestBase() {
    lateinit var poolId: String
    override fun writeTo(out: PoopOutput) {
        // Evaluated left to right: 2 shl 3 is 16, and or 3 makes 19.
        out.c((2 shl 3 or 3).toLong())
        out.a(poolId)
        out.a(0)
        super.writeTo(out)
    }

    companion object {
    }
}
