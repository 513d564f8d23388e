/*
 * Carries a session id and a user id. writeTo puts them after tag 3, followed by a 0 terminator
 * and then the parent's fields. read takes the two ids back, skips any extra fields, and then
 * hands off to the parent's read.
 */
package unnamed

import plato.lib.common.POOPInput

open class SessionIdentityMessage : PoolEvent() {
    lateinit var sessionId: VersionId
    lateinit var userId: VersionId

    override fun writeTo(output: PoopOutput) {
        output.writeLong(3)
        output.writeObject(this.sessionId)
        output.writeObject(this.userId)

        output.writeInt(0)

        super.writeTo(output)
    }

    override fun read(input: POOPInput) {
        this.sessionId = VersionId.parse(input)
        this.userId = VersionId.parse(input)

        // skip any further fields up to the 0 terminator
        loop@ while (true) {
            val header = input.readLong().toInt()
            when (header) {
                0 -> break@loop
                else ->
                    input.skipField(header)
            }

        }

        super.read(input)
    }

    companion object
}
