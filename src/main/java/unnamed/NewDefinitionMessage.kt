/*
 * Serializes a GroupInfo as a PoopGroupEvent: a leading value, the message and a zero tag,
 * followed by the base fields.
 */
package unnamed

import java.io.IOException

class NewDefinitionMessage : PoopGroupEvent()
{
    lateinit var newDefinition: GroupInfo;

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeUInt64(82L)
        out.writeMessage(this.newDefinition)
        out.writeTag(0)
        super.writeTo(out)
    }

    companion object Factory
}
