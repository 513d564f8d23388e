/*
 * Models a system message recording that a member joined a private group. create rebuilds it from
 * saved string data, and isDisplayable always returns false, so it is never shown. The message's
 * uuid is the group's id, and the names are attached afterwards through the update methods.
 */
package unnamed

import com.belberix.messages.Message
import com.belberix.rooms.PrivateGroup
import org.json.JSONException
import org.json.JSONObject
import plato.lib.common.UUID

class PrivateGroupJoinMessage(privateGroup: PrivateGroup, val agentId: UUID?, val affectedId: UUID) : ClientSystemMessage(privateGroup) {
    override var uuid: UUID? = privateGroup.id
    override val type: Message.Type
        get() = Message.Type.PRIVATE_GROUP_JOIN

    var payload: String? = null
    var description: String? = null
    /** The agent's and the joined member's names: payload and description, as LocalData fills them. */
    val agentName: String?
        get() = payload
    val joinedName: String?
        get() = description

    fun updateAgentName(name: String?) {
        payload = name
    }

    fun updateJoinedName(name: String?) {
        description = name
    }

    override fun isDisplayable(filter: MessageBucket?): Boolean {
        return false
    }

    override fun getPreviewText(): String {
            val json = JSONObject()
            // A null agentId is written as the string "null", because toString is called on it.
            JsonUtil.put(json, "agentId", agentId.toString())
            JsonUtil.put(json, "affectedId", affectedId.toString())
            return json.toString()
        }

    companion object {
        fun create(data: String?, addressee: PrivateGroup): PrivateGroupJoinMessage {
            val json = parseData(data)
            // affectedId is required: getString throws JSONException when it is missing, which
            // includes null data that left parseData returning an empty object.
            val affectedId = UUID.fromString(json.getString("affectedId"))
            // agentId is optional and stays null when the key is absent.
            val agentId = if (json.has("agentId")) UUID.fromString(json.optString("agentId")) else null
            return PrivateGroupJoinMessage(addressee, agentId, affectedId)
        }

        fun parseData(data: String?): JSONObject {
            if (data == null) {
                // Null data is reported rather than thrown, and it yields an empty object.
                ExceptionUtils.reportError("Saved data for PrivateGroupJoinMessage is null")
                return JSONObject()
            } else {
                try {
                    return JSONObject(data)
                } catch (e: JSONException) {
                    // not JSON: the saved data is the affected id itself
                    val json = JSONObject()
                    JsonUtil.put(json, "affectedId", data)
                    return json
                }

            }
        }
    }
}
