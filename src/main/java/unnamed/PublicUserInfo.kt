/*
 * Serializes a public user's id, friend and blocked flags and optional profile, and reads them
 * back through readFrom or parse. Optional fields follow the fixed ones as header-tagged entries,
 * closed by a 0.
 */
package unnamed

import plato.lib.common.POOPInput

open class PublicUserInfo : PoopSerializable {
    lateinit var publicUserId: VersionId
    var friend: Boolean = false
    var blocked: Boolean = false
    var userProfile: UserProfile? = null

    override fun write(output: PoopOutput) {
        val publicUserId = publicUserId
        output.writeObject(publicUserId)
        output.writeBoolean(this.friend)
        output.writeBoolean(this.blocked)

        val userProfile = userProfile
        if (userProfile != null) {
            output.writeLong(5)
            output.writeWithLength(userProfile)
        }

        output.writeInt(0)
    }

    open fun readFrom(input: POOPInput) {
        val publicUserId = VersionId.parse(input)
        this.publicUserId = publicUserId
        this.friend = input.readInt() == 1
        this.blocked = input.readInt() == 1

        loop@ while (true) {
            // The field number is the header shifted right by two. Header 5 gives 1, the profile.
            // Headers 0 through 3 give 0 and end the loop.
            val header = input.readLong().toInt()
            when (header shr 2) {
                0 -> break@loop
                1 -> {
                    // Discards one long before the profile, matching writeWithLength on the write
                    // side.
                    input.readLong()
                    this.userProfile = UserProfile.parse(input)
                }
                else ->
                    input.skipField(header)
            }

        }
    }

    companion object {

        fun parse(input: POOPInput): PublicUserInfo {
            val instance = PublicUserInfo()
            instance.readFrom(input)
            return instance
        }
    }
}
