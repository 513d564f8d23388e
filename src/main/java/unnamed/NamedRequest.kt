/*
 * Serializes a request that starts with 1, holding a required plid and an optional name,
 * description and owner. writeTo and read keep the same order: plid first, then the prefixed
 * optional fields ended by 0, then the BaseMessage fields. Each prefix written by writeTo maps
 * back on read through header shr 2.
 */
package unnamed

import plato.lib.common.POOPInput

open class NamedRequest : BaseMessage() {
    lateinit var plid: String
    var name: String? = null
    var description: String? = null
    var owner: VersionId? = null

    override fun writeTo(out: PoopOutput) {
        out.c(1L)
        out.a(plid)
        if (name != null) {
            out.c(6L)
            out.a(name!!)
        }
        if (description != null) {
            out.c(10L)
            out.a(description!!)
        }
        if (owner != null) {
            out.c(13L)
            out.b(owner!!)
        }
        out.a(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        plid = input.f()
            loop@ while (true) {
                val header = input.h().toInt()
                // Example: prefixes 6, 10 and 13 shift to 1, 2 and 3. Any header below 4 shifts to
                // 0 and ends the loop.
                val fieldType = header shr 2
                when (fieldType) {
                    0 -> break@loop
                    1 -> name = input.f()
                    2 -> description = input.f()
                    3 -> {
                        // The value after the owner prefix is consumed and dropped before
                        // VersionId.parse reads the owner.
                        input.h() // discarded
                        owner = VersionId.parse(input)
                    }
                    else -> {
                        input.a(header)
                    }
                }
            }
        super.read(input)
    }
}
