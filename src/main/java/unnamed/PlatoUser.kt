/*
 * Models a user with a platoId primary key, an optional UUID string and two flags, set through
 * chainable with-methods that return the same instance. clone builds a new PlatoUser and copies
 * all four fields, so changes to the copy leave the original alone.
 */
package unnamed

import io.realm.annotations.PrimaryKey
import plato.lib.common.UUID

/**
 * User representation
 */
open class PlatoUser : BaseMessage(), Cloneable {

    /**
     * The user's platoId
     */
    @PrimaryKey
    lateinit var platoId: String
    /**
     * Whether messages from public groups to this user are blocked;
     * blocking is the default
     */
    var isPublicGroupBlockedUser: Boolean = true
    /**
     * The user's UUID
     */
    var uuid: String? = null
    var isHasDefaultId: Boolean = false

    /**
     * Stores only the UUID's string form.
     */
    fun setUuid(uuid: UUID): PlatoUser {
        this.uuid = uuid.toString()
        return this
    }

    fun withPublicGroupBlockedUser(blockedUser: Boolean): PlatoUser {
        this.isPublicGroupBlockedUser = blockedUser
        return this
    }

    fun withHasDefaultId(injected: Boolean): PlatoUser {
        this.isHasDefaultId = injected
        return this
    }

    fun withPlatoId(platoId: String): PlatoUser {
        this.platoId = platoId
        return this
    }

    override fun toString(): String {
        return "PlatoId: $platoId, UUID: $uuid, isPublicGroupBlockedUser $isPublicGroupBlockedUser, hasDefaultId: $isHasDefaultId"
    }

    public override fun clone(): PlatoUser {
        val clonedUser = PlatoUser()
        // platoId is lateinit, so cloning a user whose platoId was never set throws.
        clonedUser.platoId = platoId
        clonedUser.isPublicGroupBlockedUser = isPublicGroupBlockedUser
        clonedUser.uuid = uuid
        clonedUser.isHasDefaultId = isHasDefaultId
        return clonedUser
    }

    companion object
}
