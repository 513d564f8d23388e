/*
 * Holds a user's profile fields. The first constructor fills them from a VersionId and UserProfile
 * pair; the no-argument constructor leaves them empty so they can be assigned later. The init
 * block runs before either constructor body, so every instance starts with an empty leaderboards
 * list and its creation timestamp. The throwing getters, toString and clone throw
 * UninitializedPropertyAccessException while id, platoId or version is still null.
 */
package unnamed

import com.belberix.App

open class ProfileData : BaseMessage, Cloneable, ProfileAccessors {
    override var id: String? = null
    override var version: String? = null
    override var platoId: String? = null
    override var nickname: String? = null
    override var avatarUrl: String? = null
    override var locale: String? = null
    override var leaderboards: DimensionList<InventorySku>? = null
    override var timestamp: Long = 0

    val nicknameValue: String?
        get() = nickname

    val avatarUrlValue: String?
        get() = avatarUrl

    val platoIdValue: String
        get() = platoId ?: throw UninitializedPropertyAccessException("lateinit property platoId has not been initialized")

    val localeValue: String?
        get() = locale

    val leaderboardsValue: DimensionList<InventorySku>?
        get() = leaderboards

    val versionValue: String
        get() = version ?: throw UninitializedPropertyAccessException("lateinit property version has not been initialized")

    init {
        leaderboards = DimensionList()
        timestamp = System.currentTimeMillis()
    }

    constructor(id: VersionId, userProfilePOOP: UserProfile) {
        this.id = App.toUuid(id).toString()
        this.version = App.toUuid(userProfilePOOP.version).toString()
        this.platoId = userProfilePOOP.platoId
        this.nickname = userProfilePOOP.displayName
        this.avatarUrl = userProfilePOOP.nickname
        // locale receives the profile id as a UUID string, or null when App.toUuidOrNull returns
        // null.
        this.locale = App.toUuidOrNull(userProfilePOOP.profileId)?.toString()

        val effects = userProfilePOOP.effects
        // Without effects the list stays as the empty one from the init block. With effects, its
        // contents are replaced by one InventorySku per entry.
        if (effects != null) {
            leaderboards!!.clear()
            leaderboards!!.addAll(effects.entries.map { InventorySku.fromProto(it) })
        }
    }

    constructor() {}

    override fun toString(): String {
        return "id: " + (this.id ?: throw UninitializedPropertyAccessException("lateinit property id has not been initialized")) +
                ", platoId: " + platoIdValue
    }

    override fun clone(): ProfileData {
        // The no-argument constructor gives the clone a fresh timestamp, which is then overwritten
        // with this instance's timestamp.
        val newClone = ProfileData()
        newClone.id = this.id ?: throw UninitializedPropertyAccessException("lateinit property id has not been initialized")
        newClone.version = this.versionValue
        newClone.platoId = this.platoIdValue
        newClone.nickname = this.nickname
        newClone.avatarUrl = this.avatarUrl
        newClone.locale = this.locale
        newClone.timestamp = this.timestamp
        // The clone shares this same leaderboards list object, so changes made through either
        // instance show in both.
        newClone.leaderboards = this.leaderboards
        return newClone
    }

    companion object
}
