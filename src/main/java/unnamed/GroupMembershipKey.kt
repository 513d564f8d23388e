package unnamed

import com.belberix.rooms.PrivateMembership

import io.realm.annotations.PrimaryKey
import plato.lib.common.UUID

open class GroupMembershipKey : BaseMessage(), Cloneable, GroupKeyAccess {
    override var groupId: String = ""
    override var publicUserId: String = ""
    override var membershipValue: Int = 0

    /**
     * The key of this object: the group id and the public user id joined by ":".
     */
    @PrimaryKey
    override var key: String = ""

    /**
     * Returns the membership stored as an ordinal in membershipValue.
     */
    val membership: PrivateMembership?
        get() = PrivateMembership.fromOrdinal(membershipValue)

    /**
     * Returns the publicUserId as a Uuid object
     * @return publicUserId as a UUID
     */
    val publicUserUuid: UUID
        get() = UUID.fromString(publicUserId)

    val publicUserIdString: String
        get() = publicUserId

    /** Realm queries name membershipValue "privateMembership", as the migration's schema does. */
    fun getPrivateMembership(): Int = membershipValue

    /**
     * The fields are set after initialize() runs, so any values it gives them are replaced by
     * these defaults.
     */
    init {
        if (this is Initializable) {
            this.initialize()
        }
        // Random ids keep a fresh key unique until real ids are set.
        val tempGroupId = UUID.randomUUID().toString()
        val tempUserId = UUID.randomUUID().toString()
        val tempMembership = PrivateMembership.MEMBER
        groupId = tempGroupId
        publicUserId = tempUserId
        membershipValue = tempMembership.ordinal
        key = makeKey(tempGroupId, tempUserId)
    }

    /**
     * The key is derived, so call this after changing groupId or publicUserId directly; their
     * property setters do not update it.
     */
    fun refreshKey() {
        key = makeKey(groupId, publicUserId)
    }

    fun setGroupId(groupId: UUID): GroupMembershipKey {
        setGroupIdAndRefresh(groupId.toString())
        refreshKey()
        return this
    }

    fun setPublicUserId(publicUserId: UUID): GroupMembershipKey {
        setPublicUserIdAndRefresh(publicUserId.toString())
        refreshKey()
        return this
    }

    fun setGroupIdAndRefresh(groupId: String) {
        this.groupId = groupId
        refreshKey()
    }

    /**
     * Returns a printable string with the key and the membership.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("key<groupId-publicUserId>: ").append(key)
        sb.append(", Membership: $membership")
        return sb.toString()
    }

    fun setPublicUserIdAndRefresh(publicUserId: String) {
        this.publicUserId = publicUserId
        refreshKey()
    }

    /**
     * This performs a simple clone of the object by copying the groupId, publicUserId, and Membership from this object.
     */
    public override fun clone(): GroupMembershipKey {
        // The setters replace the random ids from init and rebuild the clone's key to match the
        // copied ids.
        val clone = GroupMembershipKey()
        clone.setGroupIdAndRefresh(groupId)
        clone.setPublicUserIdAndRefresh(publicUserId)
        clone.membershipValue = membershipValue
        return clone
    }

    /**
     * Membership is not part of the key, so the key is left unchanged.
     */
    fun setMembership(privateMembership: PrivateMembership): GroupMembershipKey {
        membershipValue = privateMembership.ordinal
        return this
    }

    companion object {
        fun makeKey(groupId: UUID, publicUserId: UUID): String {
            return makeKey(groupId.toString(), publicUserId.toString())
        }

        /**
         * Example: group "g1" and user "u1" give "g1:u1".
         */
        fun makeKey(groupId: String, publicUserId: String): String {
            val key = StringBuilder()
            key.append(groupId)
            key.append(":")
            key.append(publicUserId)
            return key.toString()
        }
    }
}
