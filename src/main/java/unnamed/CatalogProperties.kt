package unnamed

import plato.lib.common.POOPInput

/**
 * A catalog item's properties, CatalogItem field 4. Its callers only write it and read it back, so
 * it has no fields of its own: only the 0 that ends them. Reading skips any field up to that 0.
 */
open class CatalogProperties : PoopSerializable {

    override fun writeTo(out: PoopOutput) {
        out.writeEnd(0)
    }

    open fun readFrom(input: POOPInput) {
        var tag = input.readVarLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarLong().toInt()
        }
    }

    companion object {
        fun parse(input: POOPInput): CatalogProperties {
            val result = CatalogProperties()
            result.readFrom(input)
            return result
        }
    }
}
