/*
 * Profile event carrying a version id and a user profile. read skips any extra tagged fields up to
 * the zero tag before the parent reads its own fields, which matches writeTo's order of terminator
 * then super.
 */
package unnamed

import java.io.IOException
import plato.lib.common.POOPInput

open class ProfileMessage : PoolEvent() {
    lateinit var id: VersionId

    lateinit var profile: UserProfile

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(33)
        out.writeObject(id)
        out.writeObject(profile)
        out.writeInt(0)
        super.writeTo(out)
    }

    @Throws(IOException::class)
    override fun read(input: POOPInput) {
        // The order mirrors writeTo: id first, then profile.
        id = VersionId.parse(input)
        profile = UserProfile.parse(input)

        // Skip any further fields until a zero tag
        var t = input.readLong().toInt()
        while (t != 0) {
            input.skipField(t)
            t = input.readLong().toInt()
        }

        super.read(input)
    }

    companion object
}
