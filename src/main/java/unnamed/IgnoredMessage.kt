/*
 * Writes the ignored event under tag 21, then 0, then the parent's fields.
 */
package unnamed

open class IgnoredMessage : AbstractPoopMessage() {
    lateinit var ignored: BasePoopEvent

    override fun writeTo(out: PoopOutput) {
        out.writeTag((5 and 15 or 16).toLong())
        out.writeObject(ignored)
        out.writeInt(0)
        super.writeTo(out)
    }
}
