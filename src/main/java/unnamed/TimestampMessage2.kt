package unnamed

open class TimestampMessage2 : AbstractPoopMessage() {
    /**
     * -1 is written as is if timestamp was never set.
     */
    var timestamp: Long = -1

    override fun write(output: PoopOutput) {
        output.writeLong(23)
        output.writeLong(this.timestamp)

        output.writeInt(0)

        super.write(output)
    }

    companion object
}
