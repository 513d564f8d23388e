/*
 * Base message carrying an optional string, written under tag 6 only when set, then 0, then the
 * parent's fields.
 */
package unnamed

import plato.lib.common.POOPInput

abstract class StringValueMessage : BaseMessage() {
    var stringValue: String? = null
        private set

    override fun writeTo(out: PoopOutput) {
        stringValue?.let { sv ->
            out.writeTag(6L)
            out.writeString(sv)
        }

        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        while(true) {
            val temp = input.readTag().toInt()
            // The upper bits of the tag hold the field number
            when(temp shr 2) {
                0 -> break

                // Tag 6 shr 2 is 1, so the value written by writeTo lands here; read is the only
                // way stringValue gets set.
                1 -> {
                    stringValue = input.readString()
                }

                else -> input.skipField(temp)
            }
        }

        super.read(input)
    }
}
