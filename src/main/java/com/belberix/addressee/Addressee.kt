/*
 * Defines the common base for message targets, each identified by a UUID that defaults to a random
 * one. Subclasses supply the JSON form and a key, and the base adds a never-empty display name
 * plus type checks that accept null references.
 */
package com.belberix.addressee

import java.io.Serializable

import org.json.JSONObject

import plato.lib.common.UUID

import unnamed.JsonUtil

abstract class Addressee(open var id: UUID) : Serializable {
    constructor(): this(UUID.randomUUID())

    val safeName: String
        get() {
        // Null and empty names both become "??", so an empty name "" yields "??". Only an exactly
        // empty string falls back, so a blank " " passes through unchanged.
        return this.name?.let { when(it.isEmpty()) { true -> "??"; else -> it } } ?: "??"
    }

    val displayName: String
        get() = safeName

    var name: String? = null

    open var pictureToken: String? = null
    var requestedProfile = false
    var version: UUID = UUID()
    var publicGroupId: UUID? = null

    /**
     * Equality and hashing use id alone, so two instances with the same id but different names or
     * versions compare equal and collapse into one entry in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        return (other is Addressee) && id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    open fun isPublic(): Boolean {
        return false
    }

    companion object {
        const val serialVersionUID = 0L

        /**
         * A null addressee counts as not public, and otherwise the subclass override of isPublic
         * decides.
         */
        fun isPublicAddressee(addressee: Addressee?) : Boolean {
            return addressee?.isPublic() ?: false
        }

        fun isPublic(addressee: Addressee?) : Boolean = isPublicAddressee(addressee)

        fun isGroup(addressee: Addressee?): Boolean = addressee is Group

        fun isPublicGroup(addressee: Addressee?): Boolean = addressee is com.belberix.rooms.PublicGroup

        fun isPrivateGroup(addressee: Addressee?): Boolean = addressee is com.belberix.rooms.PrivateGroup

        fun isDiscoverableGroup(addressee: Addressee?): Boolean {
            // The is-check smart-casts to Group, and the result is true only when
            // casualDiscoveredGameId is neither null nor empty.
            return addressee is Group && !addressee.casualDiscoveredGameId.isNullOrEmpty()
        }
    }

    override fun toString(): String {
        // The name is put into the object returned by toJson. For Group and Individual, toString
        // therefore shows the id plus the name, while toJsonString shows only the id entry.
        return this.toJson().apply {
            JsonUtil.put(this, "name", safeName)
        }.toString()
    }

    fun toJsonString(): String {
        return this.toJson().toString()
    }

    abstract fun toJson(): JSONObject
    abstract val key: Serializable
}
