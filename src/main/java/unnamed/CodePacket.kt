/*
 * Writes the long 44, the code string and an int 0, then the parent's fields; code must be set
 * before writeTo.
 */
package unnamed

import java.io.IOException

class CodePacket : SequencedRequest() {
    lateinit var code: String

    @Throws(IOException::class)
    override fun writeTo(output: PoopOutput) {
        output.writeLong(44L)

        output.writeString(code)
        output.writeInt(0)
        super.writeTo(output)
    }
}
