/*
 * Writes a leading number, poolId and a zero terminator, then the inherited fields.
 */
package unnamed

open class ClosePoolRequest : AbstractPoopMessage() {
	/**
	 * lateinit: writeTo throws if poolId was never set.
	 */
	lateinit var poolId: String

	override fun writeTo(out: PoopOutput) {
		out.writeLong(25)
		out.writeString(poolId)
		out.writeInt(0)
		super.writeTo(out)
	}

	companion object {}
}
