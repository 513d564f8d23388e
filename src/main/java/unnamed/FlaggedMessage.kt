/*
 * Carries an on/off flag and a second sequence value, and serialises them ahead of the base
 * packet's own fields. Both writing and reading finish this class's section with a zero terminator
 * before handing the stream to the superclass.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

/**
 * A message with some field statuses
 */
open class FlaggedMessage : GameSessionPacket() {
    /**
     * On/off switch
     */
    private var enabled: Boolean = false

    private var sequenceId2: Long = -1L

    fun isEnabled(): Boolean {
        return enabled
    }

    fun getSequenceId2(): Long {
        return sequenceId2
    }

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(11L)
        out.writeBoolean(enabled)
        out.writeLong(sequenceId2)
        // The zero terminator marks the end of this class's fields and comes before the base
        // packet's fields.
        out.writeInt(0x00)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        enabled = input.readInt() == 1
        sequenceId2 = input.readLong()
        // skip any further fields up to the 0 terminator
        var tag = input.readLong().toInt()
        while (tag != 0x00) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
        // The base fields follow the terminator, so the base class can read them only after the
        // loop above has consumed it.
        super.read(input)
    }

    companion object
}
