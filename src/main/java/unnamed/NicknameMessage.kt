/*
 * Outgoing request 0x26 with an optional name, written under tag 0x6 only when non-null.
 */
package unnamed

open class NicknameMessage : PoopRequestBase() {

    var name: String? = null

    companion object {

    }

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(0x26)
        name?.let {
            out.writeVarLong(0x6)
            out.writeString(it)
        }
        out.writeEnd(0)
        super.writeTo(out)
    }
}
