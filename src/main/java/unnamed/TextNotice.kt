/*
 * Writes 24, then text after a 6 only when non-null, then 0 and the SequencedRequest fields.
 */
package unnamed

open class TextNotice : SequencedRequest() {
    var text: String? = null

    override fun writeTo(out: PoopOutput) {
        out.c(24L)
        if (text != null) {
            out.c(6L)
            out.a(text!!)
        }
        out.a(0)
        super.writeTo(out)
    }
}
