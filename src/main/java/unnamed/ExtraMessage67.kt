package unnamed

import plato.lib.common.POOPInput

/**
 * The event of parse-table slot 0x43. No caller reads a field of it, so it has none of its own: the
 * type id, the 0 that ends its section, then the base fields.
 */
open class ExtraMessage67 : BaseMessage() {

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(0x43)
        out.writeEnd(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        // Unknown fields are skipped up to the 0 that ends this section.
        var tag = input.readVarLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarLong().toInt()
        }
        super.read(input)
    }

    companion object
}
