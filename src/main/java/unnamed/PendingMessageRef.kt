/*
 * Serializes a destination event and its request id, ending with a zero terminator.
 */
package unnamed

open class PendingMessageRef: PoopSerializable {
    lateinit var destination: BasePoopEvent
    var requestId: Long = -1

    override fun write(out: PoopOutput) {
        out.writeObject(destination)
        out.writeLong(requestId)
        out.writeInt(0)
    }

    companion object {
    }
}
