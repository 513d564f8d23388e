/*
 * Lists private-group roles from lowest to highest, each with a string resource and a color
 * resource, where 0 means none. Declaration order gives ordinals 0 to 4, and GroupMembershipPolicy
 * compares roles by ordinal, so reordering the constants changes permissions.
 */
package com.belberix.rooms

import com.plato.android.R

enum class PrivateMembership(val nameResId: Int, val colorResId : Int) {
    REMOVED(0, 0),
    MEMBER(R.string.plato_member_type_member, 0),
    MODERATOR(R.string.plato_member_type_moderator, R.color.private_group_role_moderator),
    ADMIN(R.string.plato_member_type_admin, R.color.private_group_role_admin),
    OWNER(R.string.plato_member_type_owner, R.color.private_group_role_owner);

    companion object MembershipFactory {

        /**
         * Throws IllegalArgumentException for values outside 0 to 4.
         */
        fun fromOrdinal(value: Int): PrivateMembership = when (value) {
            OWNER.ordinal -> OWNER
            ADMIN.ordinal -> ADMIN
            MODERATOR.ordinal -> MODERATOR
            MEMBER.ordinal -> MEMBER
            REMOVED.ordinal -> REMOVED
            else -> throw IllegalArgumentException("Invalid Type ordinal value: $value")
        }

        /**
         * Wire ids currently equal the ordinals, but the mapping is spelled out, so reordering the
         * constants would not change it.
         */
        fun fromMembershipId(value: Long): PrivateMembership = when (value) {
            0L -> REMOVED
            1L -> MEMBER
            2L -> MODERATOR
            3L -> ADMIN
            4L -> OWNER
            else -> throw IllegalArgumentException("Unrecognized memberShip value: $value")
        }

        /**
         * Everything except REMOVED, in ascending order: MEMBER, MODERATOR, ADMIN, OWNER.
         */
        fun getSelectableMemberships(): List<PrivateMembership> {
            return values().filter { it != REMOVED }
        }
    }

    val membershipId: Long
        get() = when (this) {
        OWNER -> 4
        ADMIN -> 3
        MODERATOR -> 2
        MEMBER -> 1
        REMOVED -> 0
        else -> throw IllegalArgumentException("Bad ordinal: $ordinal")
    }

    /*
    True when no color resource is set
     */
    fun hasNoColor() : Boolean{
        // REMOVED and MEMBER have color 0, so both report no color.
        return colorResId <= 0
    }


    override fun toString(): String {
        return when {
            this == OWNER -> "OWNER"
            this == ADMIN -> "ADMIN"
            this == MODERATOR -> "MODERATOR"
            this == MEMBER -> "MEMBER"
            this == REMOVED -> "REMOVED"
            else -> throw UnsupportedOperationException("toString not supported for this type")
        }
    }

}
