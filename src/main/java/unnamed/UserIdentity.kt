/*
 * Writes the required userId, then tag 5 and otherUserId only when it is set, then a zero tag.
 */
package unnamed

open class UserIdentity : PoopSerializable {
    lateinit var userId: VersionId
    var otherUserId: VersionId? = null

    override fun writeTo(out: PoopOutput) {
        out.writeObject(userId)
        if (null != this.otherUserId) {
            out.writeLong(5L)
            out.writeLengthPrefixed(this.otherUserId as VersionId)
        }
        out.writeInt(0)
    }

    companion object;
}
