package unnamed

import java.io.IOException

/**
 * A request carrying one optional name string (Network.sendItemForResultList). Its type id is not
 * known from the code; 57 is one the other requests leave unused.
 */
open class NameRequest : SequencedRequest() {
    var name: String? = null

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(57L)
        name?.let {
            out.writeVarLong(6L)
            out.writeString(it)
        }
        out.writeVarInt(0)
        super.writeTo(out)
    }

    companion object
}
