/*
 * Writes the constant 34, the who event and a zero end marker, then the SequencedRequest fields;
 * who must be assigned before writeTo.
 */
package unnamed

import java.io.IOException

open class WhisperPacket : SequencedRequest() {
    lateinit var who: BasePoopEvent

    @Throws(IOException::class)
    override fun writeTo(poopOutput: PoopOutput) {
        poopOutput.writeLong(34)
        poopOutput.writeObject(who)
        poopOutput.writeInt(0)
        super.writeTo(poopOutput)
    }

    companion object
}
