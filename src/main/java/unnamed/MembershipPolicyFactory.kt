/*
 * Builds a MembershipPolicySet by asking policyFor about every PrivateMembership value and storing
 * only non-null results. Only MEMBER yields a policy, with adding members switched off, and only
 * while the Cancellable is not cancelled; otherwise the set stays empty.
 */
package unnamed

import com.belberix.rooms.GroupMembershipPolicy
import com.belberix.rooms.PrivateMembership

class MembershipPolicyFactory {
    fun buildPolicies(view: Cancellable): MembershipPolicySet {
        val memberMap = MembershipPolicySet()
        for (m in PrivateMembership.values()) {
            val p = policyFor(view, m)
            if (p != null) {
                memberMap.putPolicy(m, p)
            }
        }
        return memberMap
    }

    fun policyFor(z: Cancellable, membership: PrivateMembership): GroupMembershipPolicy? {
        var p: GroupMembershipPolicy? = null
        when (membership) {
            PrivateMembership.MEMBER -> if (!z.isCancelled) {
                p = GroupMembershipPolicy.createPolicy(membership)
                p.setAddMemberPolicy(false)
            }
            else -> {}

        }
        return p
    }
}
