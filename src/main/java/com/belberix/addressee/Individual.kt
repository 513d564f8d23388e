/*
 * Models a single user built from a friend record or from one of two profile sources, each copied
 * into the inherited fields by its apply method. The constructors that take a profile create the
 * instance by id first and then apply the profile. clone gives a copy whose effects can change
 * without touching the source.
 */
package com.belberix.addressee

import com.belberix.App
import com.belberix.friends.Friend
import com.belberix.iap.UserEffectsCollection

import java.io.Serializable

import org.json.JSONObject

import plato.lib.common.UUID

import unnamed.InventorySku
import unnamed.JsonUtil
import unnamed.ProfileData
import unnamed.UserProfile
import unnamed.VersionId

@Suppress("MemberVisibilityCanPrivate")
open class Individual(id: UUID) : Addressee(id), Serializable, Cloneable {
    constructor():this(UUID.randomUUID())
    @Suppress("MemberVisibilityCanPrivate")
    constructor(id: String): this(UUID.fromString(id))
    /**
     * The friend's invite status is kept as an ordinal Int, and NONE is the default when no friend
     * record is given.
     */
    constructor(realmFriend: Friend): this(UUID.fromString(realmFriend.id)) {
        this.friendStatus = realmFriend.getInviteStatusOrdinal()
    }
    constructor(id: VersionId, userProfile: UserProfile): this(App.marshalUUID(id)) {
        applyUserProfile(userProfile)
    }
    constructor(id: UUID, userProfileRealm: ProfileData): this(id) {
        applyRealmProfile(userProfileRealm)
    }

    var publicId: UUID? = null

    val uuid: UUID
        get() = id

    /**
     * Stored as an enum ordinal, so reading it means comparing against Friend.InviteStatus values
     * by ordinal.
     */
    var friendStatus = Friend.InviteStatus.NONE.ordinal

    var effects: UserEffectsCollection = UserEffectsCollection()

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            JsonUtil.put(this, "i", id.toString())
        }
    }

    override val key: Serializable get() = "i$id"


    fun applyUserProfile(userProfile: UserProfile): Individual {
        this.name         = userProfile.platoId
        this.pictureToken = userProfile.nickname
        this.version      = App.marshalUUID(userProfile.version)
        // publicId is overwritten only when profileId is non-null, so a profile without it keeps
        // any earlier value. A non-null id that does not convert yields whatever toUuidOrNull
        // returns.
        if (userProfile.profileId != null) {
            this.publicId = App.toUuidOrNull(userProfile.profileId)
        }
        // The effects are rebuilt from the profile's entries through setUserEffects, and only when
        // effects is non-null.
        userProfile.effects?.let { userProfileLocalEffects ->
            effects.setUserEffects(userProfileLocalEffects.entries.map { InventorySku.fromProto(it) })
        }
        return this
    }

    fun applyRealmProfile(userProfileRealm: ProfileData): Individual {
        this.name = userProfileRealm.platoId
        this.pictureToken = userProfileRealm.avatarUrl
        // UUID.fromString is applied to versionValue and to locale without any check, so a
        // malformed string fails here and the rest of this method is skipped.
        this.version = UUID.fromString(userProfileRealm.versionValue)
        userProfileRealm.locale?.let {
            this.publicId = UUID.fromString(it)
        }
        // Cloned entries are added to the existing userEffects directly instead of going through
        // setUserEffects.
        userProfileRealm.leaderboards?.map { it.clone() }?.let {
            effects.userEffects.addAll(it)
        }
        return this
    }

    /**
     * The result is always a plain Individual with the same id, even when called on PlatoBot or
     * PlatoOfficial. effects is cloned so the copy can change independently, while the other
     * fields are copied by reference.
     */
    public override fun clone(): Individual {
        return Individual(this.id).let {
            it.friendStatus = this.friendStatus
            it.name = this.name
            it.pictureToken = this.pictureToken
            it.requestedProfile = this.requestedProfile
            it.version = this.version
            it.publicId = this.publicId
            it.effects = this.effects.clone()
            it
        }
    }

    companion object {
        const val serialVersionUID = 0L
    }
}
