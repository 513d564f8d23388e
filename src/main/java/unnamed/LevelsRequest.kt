/*
 * Writes the version object under tag 51, from (3 and 15) or 48, then 0, then the parent's fields.
 */
package unnamed

open class LevelsRequest : PoopRequestBase() {
    lateinit var version: VersionId

    override fun writeTo(out: PoopOutput) {
        out.writeTag((3 /* 0x03 */ and 15 or 48 /* 0x30 */).toLong())
        out.writeObject(version)
        out.writeInt(0)
        super.writeTo(out)
    }
}
