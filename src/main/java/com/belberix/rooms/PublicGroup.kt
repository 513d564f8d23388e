/*
 * Holds a public group's listing data and fills it from a GroupListEntry. create marshals the
 * entry's group id into a new instance, gives it a random version and then calls updateFrom.
 * updateFrom copies the name, description, sort value and picture token, and rebuilds gameFilters
 * from the entry's members.
 */
package com.belberix.rooms

import com.belberix.App
import com.belberix.addressee.Addressee
import java.io.Serializable
import org.json.JSONObject
import plato.lib.common.UUID
import unnamed.GroupListEntry
import unnamed.JsonUtil

class PublicGroup : Addressee
{
	override val key: Serializable
		get() = "p$id"

	var cap: Long = 100
	var description: String? = null
	var sort: Long = 1000000
	var count: Long = 0
	var gameFilters: Array<GameFilter>? = null
	var lastMessageId: Long = 0
	var lastControlId: Long = 0

	constructor(id: UUID): super(id)
	{
	}

	override fun toJson(): JSONObject
	{
		val result = JSONObject()
		JsonUtil.put(result, "p", id.toString())
		return result
	}

	fun updateFrom(publicGroup: GroupListEntry)
	{
		// An entry for a different group is ignored, and no field changes.
		if (id != App.marshalUUID(publicGroup.publicGroupId))
		{
			return
		} else
		{
			name = publicGroup.name
			description = publicGroup.description
			sort = publicGroup.timestamp
			pictureToken = publicGroup.profilePictureToken
		}

		val members = publicGroup.members
		val memberCount = members.size

		// An empty list leaves the current filters unchanged.
		if (memberCount == 0)
		{
			return
		}

		// Each member becomes one filter: its id is the gameId, its timestamp is the protocol
		// version and its blob is the settings.
		val newFilters = Array(memberCount)
		{
			val member = members[it]
			val filter = GameFilter(member.id)
			filter.gameProtocolVersion = member.timestamp
			filter.gameSettings = member.blob
			filter
		}
		gameFilters = newFilters
	}

	class GameFilter : Serializable
	{
		constructor() : this("")
		{
		}

		constructor(gameId: String)
		{
			this.gameId = gameId
		}

		val gameId: String

		var gameProtocolVersion: Long = -1
		var gameSettings: ByteArray? = null

		companion object
		{
			private const val serialVersionUID: Long = 0
		}
	}

	companion object
	{
		fun create(publicGroup: GroupListEntry): PublicGroup
		{
			val id = App.marshalUUID(publicGroup.publicGroupId)
			val result = PublicGroup(id)
			// The id was just set from this same entry, so the id check in updateFrom always
			// passes here.
			result.version = UUID.randomUUID()
			result.updateFrom(publicGroup)
			return result
		}
	}
}
