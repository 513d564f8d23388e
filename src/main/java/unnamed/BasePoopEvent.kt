/*
 * Base for events read from a POOP stream: parse reads a type tag, builds EmptyMessage for 0 or
 * GroupMessage for 1, and throws for any other tag. The chosen event then reads its version id and
 * skips tagged fields until a zero key. writeTo emits the id and then a zero terminator, so a
 * reader skips nothing.
 */
package unnamed

import plato.lib.common.POOPInput

abstract class BasePoopEvent : PoopSerializable {

    lateinit var id: VersionId

    override fun writeTo(out: PoopOutput) {
        out.writeObject(id)

        out.writeInt(0)
    }

    open fun readFrom(input: POOPInput) {
        id = VersionId.parse(input)

        var fieldKey = input.readVarLong().toInt()
        while(fieldKey != 0) {
            input.skipField(fieldKey)
            fieldKey = input.readVarLong().toInt()
        }
    }

    companion object {
        fun parse(input: POOPInput) : BasePoopEvent {
            val type = input.readVarLong().toInt()
            val result: BasePoopEvent
            when(type) {
                0x0 -> {
                    result = EmptyMessage()
                }
                0x1 -> {
                    result = GroupMessage()
                }
                else -> {
                    throw POOPInput.UnknownEventException(type)
                }
            }

            result.readFrom(input)

            return result
        }
    }

}
