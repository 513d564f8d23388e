/*
 * Serializes a destination message in this order: a leading constant, then destination, sequence,
 * version and provider token. Label and details follow next, each behind its own tag and only when
 * non-null. A zero terminator comes after them, and SequencedRequest's fields come last.
 */
package unnamed

open class DestinationMessage: SequencedRequest() {

    lateinit var destination: BasePoopEvent
    lateinit var providerToken: String
    var label: String? = null
    var details: String? = null
    var sequence: Long = -1L
    var version: Long = -1L

    override fun writeTo(out: PoopOutput) {

        out.writeLong(89)
        out.writeMessage(destination)
        out.writeLong(sequence)
        out.writeLong(version)
        out.writeString(providerToken)

        label?.let {
            out.writeLong(6)
            out.writeString(it)

        }

        details?.let {
            out.writeLong(10)
            out.writeString(it)

        }

        out.writeInt(0)
        super.writeTo(out)
    }
}
