package unnamed

import plato.lib.common.POOPInput

open class ProfileEvent : BaseProfilePayload() {

    lateinit var profile: UserProfile

    override fun write(out: PoopOutput) {
        out.writeVarLong(25L)
        out.writeObject(profile)

        out.writeInt(0)

        // This class's fields and their 0 terminator come before the superclass's data; read
        // follows the same order.
        super.write(out)
    }

    override fun read(input: POOPInput) {
        profile = UserProfile.read(input)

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
