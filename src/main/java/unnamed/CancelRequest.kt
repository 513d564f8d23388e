package unnamed

import java.io.IOException

/**
 * The request Network.cancelUser sends for an individual: the user id travels in the
 * [AbstractIdPacket] section. Its type id is not known from the code; 43 is one the other
 * requests leave unused.
 */
open class CancelRequest : AbstractIdPacket() {

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(43L)
        out.writeVarInt(0)
        super.writeTo(out)
    }

    companion object
}
