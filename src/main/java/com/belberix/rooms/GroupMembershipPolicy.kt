/*
 * Describes what a member at one membership level of one group may do, as six permission flags
 * plus the group id and level. The companion builds the composite key and fills default flags for
 * each PrivateMembership. The group id and level change only through setGroupId, updateMembership
 * and the with* methods, which refresh the stored primary key. The query methods compare levels by
 * PrivateMembership ordinal, where REMOVED is 0 and OWNER is 4.
 */
package com.belberix.rooms

import io.realm.annotations.PrimaryKey
import plato.lib.common.UUID
import unnamed.BaseMessage

open class GroupMembershipPolicy : BaseMessage(), Cloneable {

    /**
     * Random until withGroupId or setGroupId is called, so a fresh policy is not tied to any real
     * group.
     */
    private var groupId: String = UUID.randomUUID().toString()
    /**
     * -1 means no level has been set yet; toString passes it to fromOrdinal, which throws for -1.
     */
    private var membershipLevel: Int = -1
    /**
     * Declared after groupId and membershipLevel so its initializer sees them, giving "<random
     * uuid>:-1" at first; refreshKey keeps it in step with later changes.
     */
    @PrimaryKey
    private var policyKey: String = PolicyFactory.buildKey(groupId, membershipLevel)
    private var addMemberPolicy: Boolean = false
    private var removeInferiorPolicy: Boolean = false
    private var removeEqualPolicy: Boolean = false
    private var membershipChangeInferiorPolicy: Boolean = false
    private var membershipChangeEqualPolicy: Boolean = false
    private var editGroupPolicy: Boolean = false

    companion object PolicyFactory {

        /**
         * Joins the two parts with a colon, e.g. group id abc and level 3 give "abc:3".
         */
        fun buildKey(groupId: String, membershipId: Int): String {
            return "$groupId:$membershipId"
        }

        /**
         * Sets the level first so the key is refreshed, then grants flags: OWNER gets all six,
         * ADMIN all but removeEqual, MODERATOR and MEMBER only add and remove-inferior, REMOVED
         * none. The group id stays random until the caller sets it.
         */
        fun createPolicy(memberType: PrivateMembership): GroupMembershipPolicy {
            val newPolicy = GroupMembershipPolicy()

            newPolicy.withMembership(memberType)

            when (memberType) {
                PrivateMembership.OWNER -> {
                    newPolicy.setAddMemberPolicy(true)
                    newPolicy.setRemoveInferiorPolicy(true)
                    newPolicy.setRemoveEqualPolicy(true)
                    newPolicy.setMembershipChangeInferiorPolicy(true)
                    newPolicy.setMembershipChangeEqualPolicy(true)
                    newPolicy.setEditGroupPolicy(true)
                }
                PrivateMembership.ADMIN -> {
                    newPolicy.setAddMemberPolicy(true)
                    newPolicy.setRemoveInferiorPolicy(true)
                    newPolicy.setMembershipChangeInferiorPolicy(true)
                    newPolicy.setEditGroupPolicy(true)
                }
                PrivateMembership.MODERATOR -> {
                    newPolicy.setAddMemberPolicy(true)
                    newPolicy.setRemoveInferiorPolicy(true)
                }
                PrivateMembership.MEMBER -> {
                    newPolicy.setAddMemberPolicy(true)
                    newPolicy.setRemoveInferiorPolicy(true)
                }
                else -> { // PrivateMembership.REMOVED
                    // Do nothing
                }
            }

            return newPolicy
        }

    }

    /**
     * Get all membership changes that are allowed for the provided membership type according to this policy. Types
     * are ordered in DESC priority (Owner -> Member).
     */
    fun getChangeableMemberships(memberType: PrivateMembership): List<PrivateMembership> {
        // Excludes the member's current type, so the result lists only real changes.
        var validMemberships = PrivateMembership.getSelectableMemberships()
            .filter { it != memberType }

        return when {
            // The equal flag is checked first, so when both flags are set the inferior branch is
            // never reached. Example: an OWNER policy (4) for an ADMIN (3) yields OWNER,
            // MODERATOR, MEMBER.
            membershipChangeEqualPolicy -> {
                if (membershipLevel >= memberType.ordinal)
                    validMemberships.asSequence()
                        .filter { membership >= it.ordinal }
                        .sortedByDescending { it.ordinal }
                        .toList()
                else listOf()
            }
            // Strict comparison: an ADMIN policy (3) for a MEMBER (1) keeps only MODERATOR, since
            // ADMIN and OWNER are not below 3; for another ADMIN it returns an empty list.
            membershipChangeInferiorPolicy -> {
                if (membershipLevel > memberType.ordinal) {
                    validMemberships.asSequence()
                        .filter { membership > it.ordinal }
                        .sortedByDescending { it.ordinal }
                        .toList()
                } else listOf()
            }
            else -> {
                listOf()
            }
        }

    }

    /**
     * Maps each set flag to a fixed id from 0 to 5 in declaration order; an ADMIN policy from
     * createPolicy yields [0, 1, 3, 5].
     */
    fun getPolicyIds(): LongArray {
        val policyIds = mutableListOf<Long>()

        if (addMemberPolicy) {
            policyIds.add(0L)
        }

        if (removeInferiorPolicy) {
            policyIds.add(1L)
        }

        if (removeEqualPolicy) {
            policyIds.add(2L)
        }

        if (membershipChangeInferiorPolicy) {
            policyIds.add(3L)
        }

        if (membershipChangeEqualPolicy) {
            policyIds.add(4L)
        }

        if (editGroupPolicy) {
            policyIds.add(5L)
        }

        return policyIds.toLongArray()
    }

    fun canAddMembers(): Boolean {
        return addMemberPolicy
    }

    fun canEditGroup(): Boolean {
        return editGroupPolicy
    }

    /**
     * Computed from the current fields; since groupId and membershipLevel change only through
     * setters that call refreshKey, it equals the stored policyKey.
     */
    val key: String
        get() = PolicyFactory.buildKey(groupId, membershipLevel)

    val membership: Int
        get() = membershipLevel

    private fun refreshKey() {
        policyKey = PolicyFactory.buildKey(groupId, membershipLevel)
    }

    fun withGroupId(groupId: UUID): GroupMembershipPolicy {
        setGroupId(groupId.toString())
        return this
    }

    /**
     * removeEqual takes precedence over removeInferior: an OWNER (4) with removeEqual can remove
     * another OWNER, while a MODERATOR (2) with only removeInferior can remove a MEMBER (1) but
     * not another MODERATOR.
     */
    fun canRemoveMember(theirMembership: PrivateMembership): Boolean {
        return when {
            removeEqualPolicy -> this.membershipLevel >= theirMembership.ordinal
            removeInferiorPolicy -> this.membershipLevel > theirMembership.ordinal
            else -> false
        }
    }

    fun withMembership(memberType: PrivateMembership): GroupMembershipPolicy {
        updateMembership(memberType.ordinal)
        return this
    }

    fun updateMembership(memberType: Int) {
        membershipLevel = memberType
        refreshKey()
    }

    fun setAddMemberPolicy(addMemberPolicy: Boolean) {
        this.addMemberPolicy = addMemberPolicy
    }

    fun setEditGroupPolicy(editGroupPolicy: Boolean) {
        this.editGroupPolicy = editGroupPolicy
    }

    /**
     * Converts the wire id through fromMembershipId, which throws IllegalArgumentException for ids
     * outside 0 to 4.
     */
    fun withMembership(memberTypeId: Long): GroupMembershipPolicy {
        updateMembership(PrivateMembership.fromMembershipId(memberTypeId).ordinal)
        return this
    }

    fun setMembershipChangeEqualPolicy(membershipChangeEqualPolicy: Boolean) {
        this.membershipChangeEqualPolicy = membershipChangeEqualPolicy
    }

    fun setMembershipChangeInferiorPolicy(membershipChangeInferiorPolicy: Boolean) {
        this.membershipChangeInferiorPolicy = membershipChangeInferiorPolicy
    }

    fun setGroupId(groupId: String) {
        this.groupId = groupId
        refreshKey()
    }

    fun setRemoveEqualPolicy(removeEqualPolicy: Boolean) {
        this.removeEqualPolicy = removeEqualPolicy
    }

    fun setRemoveInferiorPolicy(removeInferiorPolicy: Boolean) {
        this.removeInferiorPolicy = removeInferiorPolicy
    }

    override fun toString(): String {
        return "GroupId: $groupId, Membership: ${PrivateMembership.fromOrdinal(membershipLevel)} \n " +
                "\t key: $key \n" +
                "\t addMemberPolicy: $addMemberPolicy \n" +
                "\t removeInferiorPolicy: $removeInferiorPolicy \n" +
                "\t removeEqualPolicy: $removeEqualPolicy \n" +
                "\t membershipChangeInferiorPolicy: $membershipChangeInferiorPolicy \n" +
                "\t membershipChangeEqualPolicy: $membershipChangeEqualPolicy \n" +
                "\t editGroupPolicy: $editGroupPolicy \n"
    }

    /**
     * Builds a new instance instead of calling super.clone. setGroupId and updateMembership run
     * first so the copy's primary key is rebuilt, then the six flags are copied directly.
     */
    public override fun clone(): GroupMembershipPolicy {
        return GroupMembershipPolicy().apply {
            setGroupId(this@GroupMembershipPolicy.groupId)
            updateMembership(this@GroupMembershipPolicy.membershipLevel)
            addMemberPolicy = this@GroupMembershipPolicy.addMemberPolicy
            removeInferiorPolicy = this@GroupMembershipPolicy.removeInferiorPolicy
            removeEqualPolicy = this@GroupMembershipPolicy.removeEqualPolicy
            membershipChangeInferiorPolicy = this@GroupMembershipPolicy.membershipChangeInferiorPolicy
            membershipChangeEqualPolicy = this@GroupMembershipPolicy.membershipChangeEqualPolicy
            editGroupPolicy = this@GroupMembershipPolicy.editGroupPolicy
        }
    }
}
