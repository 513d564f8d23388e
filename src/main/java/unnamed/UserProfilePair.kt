/*
 * Pairs a user's versioned id with a name message, written and read in that fixed order and closed
 * by a zero. readFrom then skips any nonzero tagged keys until it reaches the terminator.
 * Parser.readFrom returns a new instance filled from the input.
 */
package unnamed

import plato.lib.common.POOPInput

open class UserProfilePair: PoopSerializable {

    lateinit var user: UuidVersion
    lateinit var profile: NameMessage

    override fun writeTo(out: PoopOutput) {

        out.writeMessage(user)
        out.writeMessage(profile)
        out.writeInt(0)
    }
    open fun readFrom(input: POOPInput) {

        user = UuidVersion.readFrom(input)
        profile = NameMessage.fromInput(input)
        var fb = input.readLong()

        rloop@ while (true) {
            when ((fb.toInt() shr 0)) {
                0 -> break@rloop
            }

            input.skipField(fb.toInt())
            fb = input.readLong()
        }
    }

    companion object Parser {
        fun readFrom(input: POOPInput): UserProfilePair {
            return UserProfilePair().apply { readFrom(input) }
        }
    }
}
