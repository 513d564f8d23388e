package unnamed

import java.io.IOException

/**
 * A request with no fields of its own (Network.sendStatusUpdate). Its type id is not known from
 * the code; 33 is one the other requests leave unused.
 */
open class SyncRequest : SequencedRequest() {

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(33L)
        out.writeVarInt(0)
        super.writeTo(out)
    }

    companion object
}
