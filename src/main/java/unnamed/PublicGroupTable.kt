/*
 * Holds a public listing of a private group's game session and converts it into the Group and
 * invitation message objects used by messaging.
 */
package unnamed

import com.belberix.addressee.Group
import com.belberix.messages.Message
import org.json.JSONException
import org.json.JSONObject
import plato.lib.common.UUID

class PublicGroupTable(
    val publicGroupId: UUID,
    val privateGroupId: UUID,
    val privateGroupName: String,
    val pSessionId: UUID,
    val maxPlayers: Int,
    val status: Message.Status,
    val seatedPlayers: Array<UserProfile>,
    val settings: String,
    var gameTypeId: String,
    var tableLevel: Int,
    var updatedAt: Long
) {

    /**
     * Not set by the constructor; both start false.
     */
    var isLocked: Boolean = false
    var isHidden: Boolean = false
    /**
     * Parses settings on each call; on invalid JSON it logs the error with the game type and
     * returns null instead of throwing.
     */
    fun getSettingsJson(): JSONObject? {
        return try {
            JSONObject(settings)
        } catch (error: JSONException) {
            LogDispatcher.logError(error, "Error formatting settings as JSON for game: $gameTypeId with" +
                    "settings: {$settings}")
            null
        }
    }

    companion object {

        /**
         * The message takes the group and session id, then copies status, updatedAt as its created
         * time and publicGroupId as its uuid.
         */
        fun toGroupTable(publicGroupTable: PublicGroupTable, group: Group): PSessionInvitationMessage {
            val message =
                PSessionInvitationMessage(
                    group,
                    publicGroupTable.pSessionId
                )
            message.status = publicGroupTable.status
            message.createdTime = publicGroupTable.updatedAt
            message.uuid = publicGroupTable.publicGroupId
            return message
        }

        fun toGroup(publicGroupTable: PublicGroupTable): Group {
            // The Group is keyed by the private id, while publicGroupId links it back to this
            // listing.
            val group = Group(publicGroupTable.privateGroupId)
            group.name = publicGroupTable.privateGroupName
            group.publicGroupId = publicGroupTable.publicGroupId
            return group
        }
    }
}
