package unnamed

open class StringPayloadMessage : AbstractPoopMessage() {
    @JvmField var text: String? = null

    override fun write(output: PoopOutput) {
        output.writeLong(97)
        val text = text
        // A null text writes no field, only the 0 terminator.
        if (text != null) {
            output.writeLong(6)
            output.writeString(text)
        }

        output.writeInt(0)

        super.write(output)
    }

    companion object
}
