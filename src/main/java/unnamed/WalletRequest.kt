/*
 * Writes only the constant 76 and a zero end marker before the SequencedRequest fields.
 */
package unnamed

import java.io.IOException

open class WalletRequest : SequencedRequest() {

    @Throws(IOException::class)
    override fun writeTo(poopOutput: PoopOutput) {
        poopOutput.writeLong(76)
        poopOutput.writeInt(0)
        super.writeTo(poopOutput)
    }

    companion object

}
