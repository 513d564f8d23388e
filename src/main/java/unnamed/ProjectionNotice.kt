/*
 * Serializes a notice that starts with 96. Its only field, projection, follows a 5 when set, then
 * come 0 and the SequencedRequest fields.
 */
package unnamed

open class ProjectionNotice : SequencedRequest() {
    var projection: ClientStatus? = null

    override fun writeTo(out: PoopOutput) {
        out.c(96L)
        if (projection != null) {
            out.c(5L)
            out.b(projection!!)
        }
        out.a(0)
        super.writeTo(out)
    }
}
