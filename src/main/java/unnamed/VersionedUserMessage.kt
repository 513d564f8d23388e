/*
 * Serializes a SequencedRequest with tag 75, then version, userId, a zero and the parent's fields;
 * it defines no read.
 */
package unnamed

class VersionedUserMessage : SequencedRequest() {

    override fun writeTo(out: PoopOutput) {
        out.writeLong(75)
        out.writeObject(version)
        out.writeObject(userId)
        out.writeInt(0)
        super.writeTo(out)
    }

    lateinit var version : VersionId

    lateinit var userId : VersionId

    companion object

}
