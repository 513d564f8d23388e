/*
 * Writes the constant 88, userId and a zero, then the PoopGroupEvent part.
 */
package unnamed

open class UserIdRequest : PoopGroupEvent() {
    companion object;

    lateinit var userId: VersionId

    override fun writeTo(out: PoopOutput) {
        out.writeLong(88L)
        out.writeObject(userId)
        out.writeInt(0)
        super.writeTo(out)
    }
}
