/*
 * Serializes a PoolEvent with tag 69 and no fields of its own. Reading skips tagged fields up to a
 * zero tag and then hands over to PoolEvent, so this class's part always precedes the parent's.
 */
package unnamed

import plato.lib.common.POOPInput

class AckMessage : PoolEvent() {

    override fun writeTo(out: PoopOutput) {
        out.writeLong(69)
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        // Skip unknown fields until the zero terminator
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
        super.read(input)
    }

    companion object
}
