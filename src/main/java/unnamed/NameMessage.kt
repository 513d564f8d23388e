/*
 * Carries an optional name as tagged field 1. writeTo emits the tag and string only when the name
 * is set, followed by a zero terminator.
 */
package unnamed

import plato.lib.common.POOPInput

open class NameMessage : PoopSerializable  {
    var name: String? = null

    override fun writeTo(out: PoopOutput) {
        if (name != null) { out.writeLong(6); out.writeString(name!!) }
        out.writeInt(0)
    }

    open fun readFrom(input: POOPInput) {
        var tag = input.readLong().toInt()
        // The field number is the tag shifted right by two. For example, tag 6 gives 1, which is
        // the name, and any other number is skipped.
        while ((tag shr 2) != 0) {
            when (tag shr 2) {
                1 -> name = input.readString()
                else -> input.skipField(tag)
            }

            tag = input.readLong().toInt()
        }
    }

    companion object {
        fun fromInput(input: POOPInput): NameMessage {
            val message = NameMessage()
            message.readFrom(input)
            return message
        }
    }
}
