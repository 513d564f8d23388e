/*
 * Sends a public-group text: type 52, the text, a 0 end tag, then PublicGroupRequest's fields.
 */
package unnamed

import java.io.IOException

class GroupTextRequest : PublicGroupRequest() {
    lateinit var text: String

    @Throws(IOException::class)
    override fun writeTo(output: PoopOutput) {
        output.writeLong(52L)

        output.writeString(text)
        output.writeInt(0)
        super.writeTo(output)
    }
}
