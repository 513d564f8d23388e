/*
 * Standalone pair of a user id and a profile with no superclass section: writeTo stops after the
 * two objects and an end marker, and read builds a fresh instance whose readFrom parses them and
 * skips trailing tags until 0.
 */
package unnamed

import plato.lib.common.POOPInput

open class UserProfilePacket() : PoopSerializable {
    public lateinit var id: VersionId
    public lateinit var profile: UserProfile

    public override fun writeTo(out: PoopOutput) {
        out.writeObject(id)
        out.writeObject(profile)
        out.writeEnd(0)
    }

    public fun readFrom(input: POOPInput) {
        id = VersionId.parse(input)
        profile = UserProfile.parse(input)
        var tag: Int = input.readVarint().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarint().toInt()
        }
    }

    companion object UserProfilePacketCompanion {
        fun read(input: POOPInput): UserProfilePacket {
            val value = UserProfilePacket()
            value.readFrom(input)
            return value
        }
    }

}
