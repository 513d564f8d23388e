package unnamed

import java.io.IOException

open class PoolRequest2 : TimestampedMessage2() {

    lateinit var poolId: String

    @JvmField
    var referenceId: VersionId? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(48.toLong())
        out.write(poolId)
        // referenceId is optional: tag 5 plus a length-prefixed value, or nothing when null.
        if (referenceId != null) {
            out.writeVarLong(5.toLong())
            out.writeWithLength(referenceId!!)
        }
        out.write(0)
        super.writeTo(out)
    }

    companion object
}
