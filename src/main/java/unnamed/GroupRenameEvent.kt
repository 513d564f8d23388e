/*
 * Writes a rename request: a fixed key, then name and groupId as tagged fields only when non-null,
 * a zero terminator, then the base request's fields.
 */
package unnamed

open class GroupRenameEvent : PoopRequestBase() {

    var name: String? = null
    var groupId: VersionId? = null

    override fun writeTo(out: PoopOutput) {


        out.writeVarLong(54L)

        name?.let {
            out.writeVarLong(6L)
            out.writeString(it)
        }
        groupId?.let {
            out.writeVarLong(9L)
            out.writeLengthPrefixed(it)
        }

        out.writeInt(0)


        super.writeTo(out)
    }

    companion object {

    }

}
