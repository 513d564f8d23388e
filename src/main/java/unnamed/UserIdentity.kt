package unnamed

open class UserIdentity : PoopSerializable {
    lateinit var userId: UUID
    var otherUserId: UUID? = null

    override fun writeTo(out: PoopOutput) {
        out.writeObject(userId)
        if (null != this.otherUserId) {
            out.writeLong(5L)
            out.writeLengthPrefixed(this.otherUserId as UUID)
        }
        out.writeInt(0)
    }

    companion object;
}
