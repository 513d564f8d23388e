/*
 * Writes a leading number, the version object and a zero, then the inherited fields.
 */
package unnamed

open class VersionMessage : SequencedRequest() {
	/**
	 * lateinit: writeTo fails if version was never set.
	 */
	lateinit var version: VersionId

	override fun writeTo(out: PoopOutput) {
		out.writeLong(71)
		out.writeObject(version)
		out.writeInt(0)
		super.writeTo(out)
	}

	companion object {}
}
