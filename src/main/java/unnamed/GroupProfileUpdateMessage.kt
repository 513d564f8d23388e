/*
 * Text message of type GROUP_PROFILE_UPDATE, built from a profile update packet.
 */
package unnamed

import com.belberix.LocalData
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.messages.Message
import com.belberix.messages.MessageManager

class GroupProfileUpdateMessage(addressee: Addressee, oldName: String) : TextMessage(addressee, oldName) {
    override val type: Message.Type
        get() {
        return Message.Type.GROUP_PROFILE_UPDATE
    }

    companion object {
        fun handle(
                poopMessage: ProfileUpdatePacket,
                addressee: Addressee,
                bundle: MessageManager.InsertMessageBundle
        ): MessageManager.InsertMessageBundle {
            // The addressee must be a Group, or the cast throws before anything is stored. The
            // group is updated first, and a null label becomes empty message text.
            LocalData.updateGroupFromInfo(addressee as Group, poopMessage.profile)
            bundle.message = GroupProfileUpdateMessage(addressee, poopMessage.label ?: "")
            return bundle
        }
    }
}
