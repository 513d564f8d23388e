/*
 * Writes an invitee id, a group id and a timestamp that defaults to -1, then a zero, then the
 * PoopRequestBase fields.
 */
package unnamed

open class InviteMessage : PoopRequestBase() {
    lateinit var invitee: VersionId
    lateinit var groupId: VersionId
    var timestamp3: Long = -1L

    override fun writeTo(out: PoopOutput) {
        out.writeLong(5)
        out.writeObject(invitee)
        out.writeObject(groupId)
        out.writeLong(timestamp3)
        out.writeInt(0)

        super.writeTo(out)
    }

    companion object
}
