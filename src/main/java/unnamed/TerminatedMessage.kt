/*
 * Adds its own section, tag (25 and 15) or 148, which is 157, then 0, before the string-value
 * fields. read skips every field up to that 0, then lets the parent parse.
 */
package unnamed

import plato.lib.common.POOPInput

open class TerminatedMessage : StringValueMessage() {
    override fun writeTo(out: PoopOutput) {
        out.writeTag((25 /* 0x19 */ and 15 or 148).toLong())
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        while (true) {
            val temp = input.readTag().toInt()
            if (temp == 0) break
            input.skipField(temp)
        }
        super.read(input)
    }
}
