/*
 * Writes the public group id and an end marker before the parent request's data; publicGroupId
 * must be set first.
 */
package unnamed

import java.io.IOException

abstract class PublicGroupRequest() : SequencedRequest() {

    lateinit var publicGroupId: VersionId

    @Throws(IOException::class)
    override fun writeTo(out: PoopOutput) {
        out.writeObject(publicGroupId)
        // end of fields
        out.writeInt(0)
        super.writeTo(out)
    }

    companion object
}
