/*
 * Writes content under tag 6 only when it is non-null, then always writes the zero end marker.
 */
package unnamed

class NameUpdate : PoopSerializable {
    var content: String? = null

    override fun write(out: PoopOutput) {
        content?.let {
            out.writeVarLong(6)
            out.writeString(it)
        }
        out.writeVarInt(0)
    }

    companion object
}
