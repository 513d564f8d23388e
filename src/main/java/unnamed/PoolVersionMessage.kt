/*
 * Outgoing request with id 47, sending a version and a pool id before the request base fields.
 */
package unnamed

open class PoolVersionMessage : PoopRequestBase() {

    lateinit var version: VersionId
    lateinit var poolId: String

    companion object {

    }

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(47)
        out.writeMessage(version)
        out.writeString(poolId)
        out.writeEnd(0)
        super.writeTo(out)
    }
}
