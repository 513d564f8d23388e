/*
 * Serializes a notice that starts with 63. User and game are always written, and message follows a
 * 6 only when non-null. Then come 0 and the SequencedRequest fields.
 */
package unnamed

open class MessageNotice : SequencedRequest() {
    lateinit var user: VersionId
    lateinit var game: IdTimestampMessage
    var message: String? = null

    override fun writeTo(out: PoopOutput) {
        out.c(63L)
        out.a(user)
        out.a(game)
        if (message != null) {
            out.c(6L)
            out.a(message!!)
        }
        out.a(0)
        super.writeTo(out)
    }
}
