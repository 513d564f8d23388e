package unnamed

import plato.lib.common.POOPInput

abstract class ItemAddedEvent : AddressedMessage() {
    lateinit var itemAdded: TimestampedMessage
    override fun writeTo(out: PoopOutput) {
        // No value comes before itemAdded here, unlike most messages. Read must also start with
        // the TimestampedMessage.
        out.a(itemAdded)
        out.a(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        var fidfn: Int

        itemAdded = TimestampedMessage.parseFrom(input)

        // Skip remaining fields up to the 0 terminator
        do {
            // Runs until the 0 terminator, then the base class reads its own fields.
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
