/*
 * Carries no fields: writes the varint 40 and a 0 terminator, then AbstractIdPacket's data.
 */
package unnamed

import java.io.IOException

open class RemoveFriendRequest : AbstractIdPacket() {

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(40.toLong())
        out.write(0)
        super.writeTo(out)
    }

    companion object
}
