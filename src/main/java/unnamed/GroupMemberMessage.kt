package unnamed

import java.io.IOException

/**
 * A request concerning a member of a group
 */
open class GroupMemberMessage : PoopRequestBase() {
    /**
     * The group in question
     */
    lateinit var group: VersionId

    /**
     * The member in question
     */
    lateinit var who: VersionId

    /**
     * Optional value; -1 means not set
     */
    private var expiry: Long = -1L

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeLong(37L)
        out.writeObject(group)
        out.writeObject(who)
        // field 4 is only written when a value was set
        if (expiry != -1L) {
            out.writeLong(4L)
            out.writeLong(expiry)
        }
        out.writeInt(0)
        super.writeTo(out)
    }

    fun setExpiry(expiry: Long) {
        this.expiry = expiry
    }

    companion object
}
