/*
 * Writes only the constant 29 and a zero end marker before the AbstractIdPacket fields.
 */
package unnamed

import java.io.IOException

open class UnfollowGroupRequest : AbstractIdPacket() {

    @Throws(IOException::class)
    override fun writeTo(poopOutput: PoopOutput) {
        poopOutput.writeLong(29)
        poopOutput.writeInt(0)
        super.writeTo(poopOutput)
    }

    companion object
}
