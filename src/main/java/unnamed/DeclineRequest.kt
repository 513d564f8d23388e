package unnamed

import java.io.IOException

/**
 * The request Network.declineUser sends for an individual: the user id travels in the
 * [AbstractIdPacket] section. Its type id is not known from the code; 42 is one the other
 * requests leave unused.
 */
open class DeclineRequest : AbstractIdPacket() {

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(42L)
        out.writeVarInt(0)
        super.writeTo(out)
    }

    companion object
}
