/*
 * Writes the kipDwordy id, a flag and a timestamp that defaults to -1, then a zero, then the
 * PoopRequestBase fields.
 */
package unnamed

open class KipMessage : PoopRequestBase() {
    lateinit var kipDwordy: VersionId
    var flag: Boolean = false
    var timestamp4: Long = -1L

    override fun writeTo(out: PoopOutput) {
        out.writeLong(28)
        out.writeObject(kipDwordy)
        out.writeBoolean(flag)
        out.writeLong(timestamp4)
        out.writeInt(0)

        super.writeTo(out)
    }

    companion object
}
