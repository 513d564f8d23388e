/*
 * Request wrapping one conversation event and a timestamp; it writes 22, both fields and 0, then
 * the base output, and conversation must be set first.
 */
package unnamed

open class ConversationRequest : AbstractPoopMessage() {

    lateinit var conversation: BasePoopEvent
    var timestamp: Long = -1

    override fun writeTo(output: PoopOutput) {
        output.c(22L)
        output.a(conversation)
        output.c(timestamp)
        output.a(0)

        super.writeTo(output)
    }

    companion object
}
