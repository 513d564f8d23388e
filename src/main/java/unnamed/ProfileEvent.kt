/*
 * Addressed message carrying a user profile. writeTo emits a key, the profile, a zero terminator,
 * then the base fields. read parses the profile, skips tagged fields until a zero key, then calls
 * the base reader.
 */
package unnamed

import plato.lib.common.POOPInput

open class ProfileEvent : AddressedMessage() {

    lateinit var profile: UserProfile

    override fun writeTo(out: PoopOutput) {
        out.writeVarLong(25L)
        out.writeObject(profile)

        out.writeInt(0)

        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        profile = UserProfile.parse(input)

        var fieldKey = input.readVarLong().toInt()
        while(fieldKey != 0) {
            input.skipField(fieldKey)
            fieldKey = input.readVarLong().toInt()
        }

        super.read(input)
    }

    companion object {

    }

}
