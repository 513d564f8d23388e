/*
 * Serializes a group definition as tag 79, then the definition object, then a zero terminator,
 * then the parent event's fields.
 */
package unnamed

import java.io.IOException

open class DefinitionPacket : PoopGroupEvent() {

    lateinit var definition: GroupInfo

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(79)
        out.writeObject(definition)
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object
}
