/*
 * Pairs a VersionId with a UserProfile and writes them in that order, followed by a zero end
 * marker. read parses the same two objects and skips tagged fields until it reads zero. create
 * wraps construction and read in one call.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class GameMember : PoopSerializable {

    lateinit var userId: VersionId

    lateinit var userProfile: UserProfile

    @Throws(IOException::class)
    override fun write(poopOutput: PoopOutput) {
        // Both lateinit fields must be assigned first, and this order must match read.
        poopOutput.writeObject(userId)
        poopOutput.writeObject(userProfile)

        poopOutput.writeInt(0)
    }

    @Throws(IOException::class)
    open fun read(poopInput: POOPInput) {
        userId = VersionId.parse(poopInput)
        userProfile = UserProfile.parse(poopInput)

        // Skip unknown fields until the 0 end tag
        var tag: Int = poopInput.readLong().toInt()
        while (tag != 0) {
            poopInput.skipField(tag)
            tag = poopInput.readLong().toInt()
        }
    }

    companion object {
        @Throws(IOException::class)
        fun create(poopInput: POOPInput): GameMember {
            val result = GameMember()
            result.read(poopInput)
            return result
        }
    }
}
