/*
 * Outgoing request with id 0x38 and no fields of its own.
 */
package unnamed

open class AckMessage3 : PoopRequestBase() {

    companion object {

    }

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(0x38)
        out.writeEnd(0)
        super.writeTo(out)
    }
}
