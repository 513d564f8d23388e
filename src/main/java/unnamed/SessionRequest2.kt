/*
 * Serializes a request that starts with 22. psessionId, startTime and endTime are always written,
 * even at their -1 defaults, and are read back in that same order.
 */
package unnamed

import plato.lib.common.POOPInput

open class SessionRequest2 : BaseMessage() {
    lateinit var psessionId: VersionId
    var startTime: Long = -1
    var endTime: Long = -1

    override fun writeTo(out: PoopOutput) {
        out.c(22L)
        out.a(psessionId)
        out.c(startTime)
        out.c(endTime)
        out.a(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        psessionId = VersionId.parse(input)
        startTime = input.h()
        endTime = input.h()
            // There are no optional fields, so every header other than exactly 0 goes to input.a.
            loop@ while (true) {
                val header = input.h().toInt()
                when (header) {
                    0 -> break@loop
                    else -> {
                        input.a(header)
                    }
                }
            }
        super.read(input)
    }
}
