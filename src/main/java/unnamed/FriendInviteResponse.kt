/*
 * Message that reports whether a friend invitation was accepted. addTo builds one from a toggle
 * message's flag, stores it in the bundle and returns that same bundle.
 */
package unnamed

import com.belberix.addressee.Addressee
import com.belberix.messages.Message
import com.belberix.messages.MessageManager

class FriendInviteResponse(addressee: Addressee, var accepted: Boolean) : Message(addressee) {

    override val type: Message.Type = Message.Type.FRIEND_INVITATION_RESPONSE

    /**
     * Both conditions must hold, so a null bucket or a declined invite hides the message.
     */
    override fun isDisplayable(context: MessageBucket?): Boolean {
        return context != null && accepted
    }

    override fun getPreviewText(): String
        = accepted.toString()

    companion object {

        fun addTo(
                poopMessage: ToggleMessage,
                addressee: Addressee,
                bundle: MessageManager.InsertMessageBundle
        ): MessageManager.InsertMessageBundle {
            bundle.message = FriendInviteResponse(addressee, poopMessage.flag)

            return bundle
        }
    }
}
