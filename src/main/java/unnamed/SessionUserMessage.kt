/*
 * Carries a session id and a user id, both VersionIds, as a PoolEvent with tag 2. Write and read
 * handle psessionId before userId, and both come before the zero terminator and the parent's
 * fields. Swapping either order would mix up the ids. Writing before both are set throws.
 */
package unnamed

import plato.lib.common.POOPInput

class SessionUserMessage : PoolEvent() {

    override fun writeTo(out: PoopOutput) {
        out.writeLong(2)
        out.writeObject(psessionId)
        out.writeObject(userId)
        out.writeInt(0)
        super.writeTo(out)
    }

    override fun read(input: POOPInput) {
        psessionId = VersionId.parse(input)
        userId = VersionId.parse(input)
        // Skip unknown fields until the zero terminator
        var tag = input.readLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readLong().toInt()
        }
        super.read(input)
    }

    lateinit var psessionId : VersionId

    lateinit var userId : VersionId

    companion object

}
