/*
 * System message recording that one group member changed another's role. Its preview text is a
 * JSON object of both ids and both role ordinals, and fromJson parses that same shape back.
 * isDisplayable is false for every bucket.
 */
package unnamed

import com.belberix.messages.Message
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PrivateMembership
import org.json.JSONObject
import plato.lib.common.UUID

class PrivateGroupRoleChangeMessage(
    privateGroup: PrivateGroup,
    val agentId: UUID,
    val affectedId: UUID,
    val oldRole: PrivateMembership,
    val newRole: PrivateMembership
) : ClientSystemMessage(privateGroup) {
    var agentName: String? = null
    var affectedName: String? = null

    /**
     * The message's uuid is the group's id.
     */
    override var uuid: UUID? = privateGroup.id

    override fun getPreviewText(): String = JSONObject().apply {
            put("agentId", agentId.toString())
            put("affectedId", affectedId.toString())
            // Roles are stored as ordinals, so reordering PrivateMembership constants changes what
            // stored previews mean.
            put("oldRole", oldRole.ordinal)
            put("newRole", newRole.ordinal)
        }.toString()

    override val type: Message.Type
        get() = Message.Type.PRIVATE_GROUP_ROLE_CHANGE

    override fun isDisplayable(bucket: MessageBucket?) = false

    fun getIsRoleUpgrade(): Boolean {
        // Compares roles with compareTo; for enum constants that is declaration order, so a later
        // constant counts as higher.
        return newRole > oldRole
    }

    companion object {
        fun fromJson(data: JSONObject, addressee: PrivateGroup): PrivateGroupRoleChangeMessage {
            val affectedId = UUID.fromString(data.getString("affectedId"))
            val agentId = UUID.fromString(data.getString("agentId"))
            // getString also accepts the numeric values that getPreviewText puts and returns their
            // text form before toInt; a missing key throws JSONException.
            val oldRoleVal = data.getString("oldRole").toInt()
            val newRoleVal = data.getString("newRole").toInt()
            val oldRole = PrivateMembership.fromOrdinal(oldRoleVal)
            val newRole = PrivateMembership.fromOrdinal(newRoleVal)
            return PrivateGroupRoleChangeMessage(addressee, agentId, affectedId, oldRole, newRole)
        }
    }
}
