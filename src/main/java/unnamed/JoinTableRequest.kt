/*
 * Writes a session id after a fixed leading value, then a zero terminator and the superclass's
 * fields; psessionId must be set first.
 */
package unnamed

open class JoinTableRequest : PublicGroupRequest() {
    lateinit var psessionId: VersionId


    override fun writeTo(out: PoopOutput) {
        out.writeLong(0x35)

        out.write(psessionId)

        out.write(0)
        super.writeTo(out)
    }

    companion object
}
