/*
 * Holds an optional user profile, serialized as tagged fields that end with a zero. writeTo emits
 * tag 5 and then the profile with its length. readFrom shifts each key right by 2, so 5 becomes 1.
 * It then reads and discards one long, parses the profile, and skips any other key.
 */
package unnamed

import plato.lib.common.POOPInput

open class UserProfileMessage: PoopSerializable {

    var profile: UserProfilePacket? = null

    override fun writeTo(out: PoopOutput) {

        profile?.let {
            out.writeLong(5)
            out.writeWithLength(it)
        }

        out.writeInt(0)
    }
    open fun readFrom(input: POOPInput) {
        
loop@ while (true) {
            val key = input.readLong()
            when ((key.toInt() shr 2)) {
                0 -> break@loop
                1 -> run {
                    input.readLong()
                    profile = UserProfilePacket.read(input)
                }
                else -> {
                    input.skipField(key.toInt())
                }
            }
        }
    }

    companion object Parser {
        fun readFrom(input: POOPInput): UserProfileMessage {
            return UserProfileMessage().apply { readFrom(input) }
        }
    }
}
