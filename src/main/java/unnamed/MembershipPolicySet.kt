/*
 * Holds group membership policies keyed by the ordinal of their PrivateMembership, so each
 * membership kind has at most one policy and a later put replaces the earlier one. applyAcl turns
 * a GroupAcl's allow lists into policies, and toAcl turns the stored policies back into allow
 * lists; both pass membership numbers through PrivateMembership.fromMembershipId.
 */
package unnamed

import com.belberix.App
import com.belberix.rooms.GroupMembershipPolicy
import com.belberix.rooms.PrivateMembership

class MembershipPolicySet {

    /**
     * LinkedHashMap keeps first-insertion order, so policyList, toString and toAcl list policies
     * in that order, and replacing a value keeps its slot.
     */
    private val policies = LinkedHashMap<Int, GroupMembershipPolicy>()

    constructor() : this(listOf())

    constructor(policies: List<GroupMembershipPolicy>) {
        for (policy in policies) {
            putPolicyById(policy.membership.toLong(), policy)
        }
    }

    /**
     * Mutates this set and returns it for chaining.
     */
    fun applyAcl(poopGroupId: VersionId, poopGroupACL: GroupAcl): MembershipPolicySet {
        val internalGroupId = App.marshalUUID(poopGroupId)

        for (memberAllowList in poopGroupACL.allowLists) {
            val policyId = memberAllowList.sequence
            val policy = GroupMembershipPolicy()

            policy.withGroupId(internalGroupId)
            policy.withMembership(
                memberAllowList.sequence,
            )

            // Each allow code from 0 to 5 switches on one permission; for example, allow [0, 5]
            // enables adding members and editing the group and leaves the other four off.
            policy.setAddMemberPolicy(memberAllowList.allow.contains(0L))
            policy.setRemoveInferiorPolicy(memberAllowList.allow.contains(1L))
            policy.setRemoveEqualPolicy(memberAllowList.allow.contains(2L))
            policy.setMembershipChangeInferiorPolicy(memberAllowList.allow.contains(3L))
            policy.setMembershipChangeEqualPolicy(memberAllowList.allow.contains(4L))
            policy.setEditGroupPolicy(memberAllowList.allow.contains(5L))

            putPolicyById(policyId.toLong(), policy)
        }

        return this
    }

    val policyList: List<GroupMembershipPolicy>
        get() = policies.values.toList()

    override fun toString(): String {
        val sb = StringBuilder("GroupACL: \n")
        for (key in policies.keys) {
            sb.append(policies[key]).append(" \n")
        }
        return sb.toString()
    }

    fun getPolicy(privateMembership: PrivateMembership): GroupMembershipPolicy? {
        return policies[privateMembership.ordinal]
    }

    fun putPolicyByIndex(i: Int, policy: GroupMembershipPolicy) {
        policies[i] = policy
    }

    fun putPolicy(privateMembership: PrivateMembership, policy: GroupMembershipPolicy) {
        putPolicyByIndex(privateMembership.ordinal, policy)
    }

    private fun putPolicyById(id: Long, policy: GroupMembershipPolicy) {
        putPolicyByIndex(PrivateMembership.fromMembershipId(id).ordinal, policy)
    }

    fun toAcl(): GroupAcl? {
        val acl = GroupAcl()

        val list = ArrayList<SequencedAllowList>()

        for (policy in policies.values) {
            val sequencedAllowList = SequencedAllowList()
            val privateMembership = PrivateMembership.fromMembershipId(policy.membership.toLong())
            sequencedAllowList.sequence = privateMembership.membershipId
            sequencedAllowList.allow = policy.getPolicyIds()
            list.add(sequencedAllowList)
        }

        acl.allowLists = list.toTypedArray()
        // An empty set yields null rather than an ACL with no allow lists.
        return if (acl.allowLists.isEmpty()) null else acl
    }

    companion object
}
