/*
 * Carries one code string as a PoolEvent: writeTo emits type tag 0x13, the string, a zero end
 * marker and the PoolEvent fields, and read parses the same fields in that order, skipping extra
 * tagged fields.
 */
package unnamed

import plato.lib.common.POOPInput

class CodeMessage: PoolEvent() {

    lateinit var code: String

    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x13)
        out.writeString(code)
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        code = input.readString()
        do {
            val key = input.readLong().toInt()
            if (key == 0) break
            input.skipField(key)
        } while (true)
        super.read(input)
    }

    companion object {
    }
}
