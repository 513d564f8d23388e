/*
 * Represents a group target whose JSON holds a single "g" entry with the id. Its key is the id
 * prefixed with "g", which keeps it distinct from an Individual's "i"-prefixed key.
 */
package com.belberix.addressee

import java.io.Serializable

import org.json.JSONObject

import plato.lib.common.UUID

import unnamed.JsonUtil

@Suppress("MemberVisibilityCanPrivate")
class Group(id: UUID) : Addressee(id) {
    var casualDiscoveredGameId: String? = null

    var isMatchMade = false

    class Details {
        /**
         * LinkedHashSet keeps insertion order. MemberEntry does not override equals, so two
         * entries for the same individual are still kept as separate members.
         */
        val members = LinkedHashSet<MemberEntry>()

        enum class MemberType {
            MEMBER,
            ADMIN,
            OWNER,
            NEW_MEMBER
        }

        class MemberEntry(var individual: Individual? = null, var memberType: MemberType? = null)
    }

    /**
     * Returns true when the group has a public group id.
     */
    override fun isPublic() : Boolean {
        return publicGroupId != null
    }

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            JsonUtil.put(this, "g", this@Group.id.toString())
        }
    }

    override val key: Serializable
        get() {
        return "g$id"
    }
}
