package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

/**
 * A member's new state in a UserStateChange: its value is the membership id that GroupManager and
 * PrivateGroupDAO turn into a PrivateMembership. A 0 tag ends the fields.
 */
open class UserState : PoopSerializable {
    var value: Long = -1

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(value)
        out.writeEnd(0)
    }

    @Throws(IOException::class)
    open fun readFrom(input: POOPInput) {
        value = input.readVarLong()
        var tag = input.readVarLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarLong().toInt()
        }
    }

    companion object {
        @Throws(IOException::class)
        fun read(input: POOPInput): UserState {
            val result = UserState()
            result.readFrom(input)
            return result
        }
    }
}
