package unnamed

open class StringPayloadMessage : AbstractPoopMessage() {
    @JvmField var payload: ByteArray? = null

    override fun writeTo(output: PoopOutput) {
        output.writeLong(97)
        val payload = payload
        // A null payload writes no field, only the 0 terminator.
        if (payload != null) {
            output.writeLong(6)
            output.writeBytes(payload)
        }

        output.writeInt(0)

        super.writeTo(output)
    }

    companion object
}
