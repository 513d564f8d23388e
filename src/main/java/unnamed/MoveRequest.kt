/*
 * Request with a session id and move bytes plus optional sequence, deadline and extra fields. Each
 * optional field is written only when set, and the output ends with a zero, then the base-class
 * output.
 */
package unnamed

open class MoveRequest : PoopRequestBase() {
    lateinit var psessionId: VersionId
    /**
     * -1 means unset; an unset sequence or deadline is left out of the output.
     */
    var sequence = -1L
    var deadline = -1L
    var extra: ByteArray? = null
    lateinit var move:ByteArray

    override fun writeTo(out: PoopOutput) {
        out.c((1 shl 3 or 1).toLong())
        out.a(psessionId)
        out.writeBytes(move)
        if (sequence != -1L) {
            out.c((0 shl 3 or 4).toLong())
            out.c(sequence)
        }
        if (deadline != -1L) {
            out.c((1 shl 3).toLong())
            out.c(deadline)
        }
        val _s = extra
        if (_s != null) {
            out.c((1 shl 3 or 7).toLong())
            out.writeBytes(_s)
        }
        out.a(0)
        super.writeTo(out)
    }

    companion object {
    }
}
