/*
 * Serializes a GameEvent with tag 3 and no fields of its own. Reading skips tagged fields up to a
 * zero tag and then hands over to GameEvent, so this class's part comes first on both paths.
 */
package unnamed

import plato.lib.common.POOPInput

class EmptyListMessage : GameEvent()
{
    override fun write(out: PoopOutput) {
        out.writeLong(3)
        out.writeInt(0)
        super.write(out)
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
