/*
 * Serializes a transfer request that starts with 79, with timestamp always first. Optional from,
 * to, limit and token each follow a prefix, and the list ends with 0 and the BaseMessage fields.
 * read mirrors that layout: it reads timestamp, then dispatches each prefix by its field number.
 */
package unnamed

import plato.lib.common.POOPInput

open class TransferRequest : BaseMessage() {
    var from: VersionId? = null
    var to: VersionId? = null
    var token: String? = null
    var timestamp: Long = -1
    var limit: Long = -1

    override fun writeTo(out: PoopOutput) {
        out.c(79L)
        out.c(timestamp)
        if (from != null) {
            out.c(5L)
            out.b(from!!)
        }
        if (to != null) {
            out.c(9L)
            out.b(to!!)
        }
        // limit is omitted while it holds -1, its unset value.
        if (limit != -1L) {
            out.c(12L)
            out.c(limit)
        }
        if (token != null) {
            out.c(18L)
            out.a(token!!)
        }
        out.a(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        timestamp = input.h()
            loop@ while (true) {
                val header = input.h().toInt()
                // Prefixes 5, 9, 12 and 18 shift right by 2 to 1, 2, 3 and 4, matching from, to,
                // limit and token.
                val fieldType = header shr 2
                when (fieldType) {
                    0 -> break@loop
                    1 -> {
                        // For the VersionId fields, one value after the prefix is consumed and
                        // dropped before parsing.
                        input.h() // discarded
                        from = VersionId.parse(input)
                    }
                    2 -> {
                        input.h() // discarded
                        to = VersionId.parse(input)
                    }
                    3 -> {
                        limit = input.h()
                    }
                    4 -> {
                        token = input.f()
                    }
                    else -> {
                        input.a(header)
                    }
                }
            }
        super.read(input)
    }

}
