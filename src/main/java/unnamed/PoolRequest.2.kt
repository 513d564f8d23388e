package unnamed

open class PoolRequest : PoopRequestBase() {
    lateinit var poolId: String
    override fun writeTo(out: PoopOutput) {
        // 2 shl 3 or 3 is 19. It is followed by poolId, the terminator, and the base fields.
        out.c((2 shl 3 or 3).toLong())
        out.a(poolId)
        out.a(0)
        super.writeTo(out)
    }

    companion object {
    }
}
