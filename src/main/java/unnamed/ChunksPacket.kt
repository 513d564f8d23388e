/*
 * Serializes a list of byte chunks: a fixed leading value, the chunk count, each chunk in order,
 * then a zero terminator, and finally the superclass's fields.
 */
package unnamed

open class ChunksPacket : SequencedRequest() {
    var chunks: Array<ByteArray>  = emptyArray()
    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x40)

        out.writeLong(chunks.size.toLong())

        for (i in chunks.indices) {
            out.write(chunks[i])

        }

        out.write(0)
        super.writeTo(out)
    }

    companion object
}
