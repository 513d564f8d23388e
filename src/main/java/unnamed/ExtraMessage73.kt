package unnamed

import plato.lib.common.POOPInput

/**
 * The event of parse-table slot 0x49: the user effects NetworkUtils.fetchUserEffects asks for (see
 * UserEffectsMessage). The type id, the effects' version, the count and the effects, the 0 that ends
 * its section, then the base fields.
 */
open class ExtraMessage73 : BaseMessage() {
    lateinit var version: VersionId
    var effects: Array<SkuPurchase> = emptyArray()

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(0x49)
        out.writeObject(version)
        out.writeVarLong(effects.size.toLong())
        effects.forEach { out.writeObject(it) }
        out.writeEnd(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        version = VersionId.parse(input)
        effects = Array(input.readVarLong().toInt()) { SkuPurchase.create(input) }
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
