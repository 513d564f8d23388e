/*
 * Turns an in-app notification event for a group message into an IANMessage for the local group.
 * The event's group id and sender id must both be present, and the group must exist in the given
 * Realm. If any of these is missing, it logs an error and returns null.
 */
package unnamed

import com.belberix.LocalData
import com.belberix.addressee.Individual
import com.belberix.messages.IANMessage
import com.belberix.messages.Message
import com.belberix.rooms.GroupManager
import io.realm.Realm

internal class PublicGroupNotification(event: TransferRequest) : InAppNotification(event) {

    fun createNotification(realm: Realm): IANMessage? {
        val resourceId = groupId
        if (resourceId == null) {
            logError("InAppNotification for PublicGroupMessage should not have a null resourceId")
            return null
        }

        val senderId = userId
        if (senderId == null) {
            logError("InAppNotification for PublicGroupMessage should not have a null sender")
            return null
        }

        // The lookup uses the string form of the group id.
        val group = GroupManager.findPrivateGroup(realm, resourceId.toString())
        return if (group != null) {
            // A missing notification text becomes an empty message body.
            val notificationText = message ?: ""

            val message = IANMessage(
                group,
                notificationText
            )
            message.status = Message.Status.TO_ME
            // The sender is resolved through local data rather than used as a bare Individual.
            message.individual = LocalData.resolveIndividual(Individual(senderId))
            // The message uuid is set to the group id, not a per-message id.
            message.uuid = resourceId
            message.ianType = IANMessage.IANType.GROUP_MESSAGE
            message
        } else {
            logError("Could not find a local PrivateGroup with the id: $resourceId")
            null
        }
    }

}
