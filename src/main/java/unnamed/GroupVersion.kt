/*
 * Writes a group id and a version after a leading constant, ends them with a zero, then appends
 * the parent message's data.
 */
package unnamed

class GroupVersion : AbstractPoopMessage() {
    lateinit var groupId: VersionId
    lateinit var version: VersionId

    override fun writeTo(out: PoopOutput) {
        out.write(0x24L)
        out.write(groupId)
        out.write(version)
        out.write(0)
        super.writeTo(out)
    }

    companion object {

    }
}
