/*
 * Writes tag 23, then the timestamp (-1 until set) and a 0 terminator, then the parent's fields.
 */
package unnamed

open class ConnectionStatusNotice : AbstractPoopMessage() {
    var timestamp: Long = -1

    override fun writeTo(output: PoopOutput) {
        output.writeLong(23)
        output.writeLong(this.timestamp)

        output.writeInt(0)

        super.writeTo(output)
    }

    companion object
}
