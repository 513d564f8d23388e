/*
 * Writes only the constant 93 and a zero end marker before the UuidVersionListRequest fields.
 */
package unnamed

import java.io.IOException

open class GroupSessionUpdateRequest : UuidVersionListRequest() {

    @Throws(IOException::class)
    override fun writeTo(poopOutput: PoopOutput) {
        poopOutput.writeLong(93)
        poopOutput.writeInt(0)
        super.writeTo(poopOutput)
    }

    companion object
}
