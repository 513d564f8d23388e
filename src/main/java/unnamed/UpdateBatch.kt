package unnamed

import java.io.IOException

/**
 * The new state that StateChangePacket carries, as Network.sendUpdateList fills it: the time the
 * update starts from, and optionally the timestamp ranges (tag 5, length-prefixed). A 0 tag ends
 * the fields.
 */
open class UpdateBatch : PoopSerializable {
    var from: Long = -1
    var items: ItemArrayMessage? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(from)
        items?.let {
            out.writeVarLong(5L)
            out.writeWithLength(it)
        }
        out.writeEnd(0)
    }

    companion object
}
