/*
 * Writes 62, then 5 and the pending list only when pendingMessages is non-null, then 0 and
 * SequencedRequest's output.
 */
package unnamed

open class PendingMessagesPacket : SequencedRequest() {

    var pendingMessages: ItemList? = null

    override fun writeTo(p1: PoopOutput) {
        p1.c(62L)

        pendingMessages?.let{ messages ->
            p1.c(5L)
            p1.b(messages)
        }

        p1.a(0)
        super.writeTo(p1)
    }

    companion object
}
