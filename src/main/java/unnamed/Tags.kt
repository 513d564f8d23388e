package unnamed

import plato.lib.common.POOPInput

/**
 * A catalog item's tags, CatalogItem field 7. Its callers only write it and read it back, so it
 * has no fields of its own: only the 0 that ends them. Reading skips any field up to that 0.
 */
open class Tags : PoopSerializable {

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
        fun parse(input: POOPInput): Tags {
            val result = Tags()
            result.readFrom(input)
            return result
        }
    }
}
