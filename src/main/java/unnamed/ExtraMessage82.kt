/*
 * Holds one TimestampedMessage. Write emits a leading value (10 shl 3 or 2, which is 82), then the
 * item and a zero, then the base output. Read parses the item first, consumes values until a zero,
 * then hands the input to BaseMessage.
 */
package unnamed

import plato.lib.common.POOPInput

open class ExtraMessage82 : BaseMessage() {
    lateinit var item: TimestampedMessage
    override fun writeTo(out: PoopOutput) {
        out.c((10 shl 3 or 2).toLong())
        out.a(item)
        out.a(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        var fidfn: Int

        item = TimestampedMessage.parseFrom(input)

        // Skip remaining fields up to the 0 terminator
        do {
            fidfn = input.h().toInt()
            when (fidfn) {
                0 -> {
                }
                else -> input.a(fidfn)
            }
        } while (fidfn != 0)

        super.read(input)
    }

    companion object {
    }
}
