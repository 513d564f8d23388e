/*
 * Turns an incoming private group message into a local invitation. handleInvitation builds an
 * INVITED PrivateGroup from the message and checks in a Realm that the group is not stored yet.
 * Only then does it save the invitation and put an invite message into the bundle. The invite
 * message reuses the group id as its own uuid.
 */
package unnamed

import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PrivateGroupDAO

class PrivateGroupInviteMessage(addressee: Addressee, privateGroup: PrivateGroup) :
    Message(addressee) {
    var privateGroup: PrivateGroup? = null

    init {
        this.privateGroup = privateGroup
        // uuid is taken from the group id.
        uuid = privateGroup.id
    }

    companion object {
        fun handleInvitation(
            poopMessage: PrivateGroupMessage,
            addressee: Addressee,
            bundle: MessageManager.InsertMessageBundle,
        ): MessageManager.InsertMessageBundle {
            val privateGroup = privateGroupFromMessage(poopMessage)
            // use closes the Realm after the check; when the group already exists the bundle comes
            // back unchanged, with no message set.
            when (RealmData.openRealm().use { GroupManager.instance.isPrivateGroupAbsent(it, privateGroup.id) }) {
                true -> {
                    PrivateGroupDAO.insertPrivateGroupInvitation(privateGroup)
                    bundle.message = PrivateGroupInviteMessage(addressee, privateGroup)
                }
                false -> null
            }
            return bundle
        }

        private fun privateGroupFromMessage(message: PrivateGroupMessage): PrivateGroup {
            val uid = App.marshalUUID(message.privateGroupUid)
            val privateGroup = PrivateGroup(uid)
            privateGroup.status = PrivateGroup.Status.INVITED
            // A missing label or name logs a warning and falls back to an empty string, while a
            // missing note simply leaves pictureToken null.
            privateGroup.description = message.groupDefinition?.label ?: run {
                LogDispatcher.logWarning("Null description in POOP.PrivateGroupInviteMessage for PrivateGroup ${privateGroup.id}", "error")
                ""
            }
            privateGroup.name = message.groupDefinition?.name ?: run {
                LogDispatcher.logWarning("Null name in POOP.PrivateGroupInviteMessage for PrivateGroup ${privateGroup.id}", "error")
                ""
            }
            privateGroup.pictureToken = message.groupDefinition?.note
            return privateGroup
        }
    }

    override val type: Message.Type = Message.Type.PRIVATE_GROUP_INVITATION
}
