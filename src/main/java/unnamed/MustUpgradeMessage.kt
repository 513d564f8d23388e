/*
 * Carries no fields of its own. writeTo emits 18 and 0 before the BaseMessage fields. read passes
 * every header to input.a until a header equal to exactly 0, then reads the BaseMessage part.
 */
package unnamed

import plato.lib.common.POOPInput

open class MustUpgradeMessage : BaseMessage() {
    override fun writeTo(out: PoopOutput) {
        out.c(18L)
        out.a(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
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
