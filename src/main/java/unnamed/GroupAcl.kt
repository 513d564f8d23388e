package unnamed

import plato.lib.common.POOPInput

/**
 * A group's access-control list on the wire: one allow list per membership. MembershipPolicySet builds it
 * from the stored policies (toAcl) and stores the policies it carries (applyAcl).
 */
class GroupAcl : PoopSerializable {
    var allowLists: Array<SequencedAllowList> = emptyArray()

    override fun writeTo(out: PoopOutput) {
        // The count comes first, then each allow list, then the 0 that ends the fields.
        out.writeVarLong(allowLists.size.toLong())
        for (allowList in allowLists) {
            out.writeObject(allowList)
        }
        out.writeEnd(0)
    }

    fun readFrom(input: POOPInput) {
        val count = input.readVarLong().toInt()
        allowLists = Array(count) { SequencedAllowList.read(input) }
        // Unknown fields are skipped up to the 0 terminator.
        var tag = input.readVarLong().toInt()
        while (tag != 0) {
            input.skipField(tag)
            tag = input.readVarLong().toInt()
        }
    }

    companion object {
        fun read(input: POOPInput): GroupAcl {
            val acl = GroupAcl()
            acl.readFrom(input)
            return acl
        }
    }
}
