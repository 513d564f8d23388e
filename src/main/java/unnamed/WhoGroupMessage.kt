/*
 * Serializes a message that starts with 29, holding a required who and sequence followed by an
 * optional group after a 5. read restores the group by field number 1, since 5 shr 2 is 1.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class WhoGroupMessage : BaseMessage() {

    lateinit var who: VersionId
    var group: GroupMessage? = null
    var sequence: Long = -1

    override fun writeTo(out: PoopOutput) {
        out.c(29L)
        out.a(who)
        out.c(sequence)
        if (group != null) {
            out.c(5L)
            out.b(group!!)
        }
        out.a(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        who = VersionId.parse(input)
        sequence = input.h()
            loop@ while (true) {
                val header = input.h().toInt()
                val fieldType = header shr 2
                when (fieldType) {
                    0 -> break@loop
                    1 -> {
                        input.h() // discarded
                        try {
                            group = GroupMessage.parseFrom(input)
                        } catch (e: ClassCastException) {
                            throw IOException("unexpected type")
                        }
                    }
                    else -> {
                        input.a(header)
                    }
                }
            }
        super.read(input)
    }
}
