/*
 * Write-only send packet: a fixed leading varint, the destination, sendTime (written even when
 * still -1), the message text and an end marker, then the superclass section.
 */
package unnamed

open class MessageSendPacket() : SequencedRequest() {
    public lateinit var destination: BasePoopEvent
    public lateinit var message: String

    public override fun writeTo(out: PoopOutput) {
        out.writeVarint(11L)
        out.writeObject(destination)
        out.writeVarint(sendTime)
        out.writeString(message)
        out.writeEnd(0)
        super.writeTo(out)
    }

    public var sendTime = -1L

    companion object MessageSendPacketCompanion {
    }

}
