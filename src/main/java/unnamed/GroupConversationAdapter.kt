/*
 * Adapts the conversation list for group chats, reading the parent's message list through
 * getMessages. It reports the oldest message time from the first entry and removes a session's
 * game messages. It also sets an errored or unsent group text back to received when the same text
 * comes back. The nested listener base class ignores invitation and rematch callbacks.
 */
package unnamed

import com.belberix.LocalData
import com.belberix.addressee.Individual
import com.belberix.messages.Message
import com.belberix.rooms.PrivateGroup
import com.belberix.ui.adapter.ConversationAdapter
import plato.lib.common.UUID

class GroupConversationAdapter(showSenders: Boolean, groupConversationAdapterListener: GroupConversationAdapterListener) : ConversationAdapter(0, showSenders, groupConversationAdapterListener) {

    private val messages @JvmName("groupMessages") get() = getMessages()

    override fun getOldestTime(): Long {
        // Each call reports an error but still answers through getOldestMessageTime.
        ExceptionUtils.reportError("This method is not valid for GroupConversationAdapter. Use getOldestMessageTime() instead")
        return getOldestMessageTime()
    }

    fun getOldestMessageTime(): Long {
        // An empty list gives Long.MAX_VALUE; otherwise the first message's createdTime is taken
        // as the oldest.
        return if (messages.isEmpty()) {
            Long.MAX_VALUE
        } else (messages[0] as Message).createdTime
    }

    /**
     * Removes the game messages that belong to the given session.
     */
    fun removeMessagesForPSession(pSessionId: UUID) {
        var i = 0
        while (i < messages.size) {
            val msg = messages[i] as Message
            if (msg is GameMessage) {
                // Session ids are compared by their string forms.
                if (pSessionId.toString() == (msg as GameMessage).sessionId.toString()) {
                    super.removeMessage(msg.localId)
                }
            }
            i++
        }
    }

    /**
     * Scans messages in order and finds the first public or private group text whose group id and
     * text match and whose status is ERROR or UNSENT. It updates that message's status in
     * LocalData and in memory, refreshes its row and returns true.
     */
    fun markSentMessageReceived(text: String, groupId: UUID): Boolean {
        val count = messages.size
        for (i in 0 until count) {
            val m = messages[i] as Message
            val isPublicGroupMessage = m is PublicGroupTextMessage
            if (isPublicGroupMessage || m is PrivateGroupTextMessage) {
                if (groupId == m.uuid) {
                    val isError = m.status == Message.Status.ERROR || m.status == Message.Status.UNSENT
                    if (isPublicGroupMessage) {
                        if ((m as PublicGroupTextMessage).text == text && isError) {
                            LocalData.updateStatus(m.localId,
                                    Message.Status.RECEIVED_BY_DEVICE)
                            m.status = Message.Status.RECEIVED_BY_DEVICE
                            // notifyItemChanged(i) redraws only this row with the new status.
                            notifyItemChanged(i)
                            return true
                        }
                    } else if (m is PrivateGroupTextMessage) {
                        if (m.text == text && isError) {
                            LocalData.updateStatus(m.localId,
                                    Message.Status.RECEIVED_BY_DEVICE)
                            m.status = Message.Status.RECEIVED_BY_DEVICE
                            notifyItemChanged(i)
                            return true
                        }
                    }
                } else {
                    return false // if this message is for a different group, give up now.
                }
            }
        }
        return false
    }

    /**
     * Base for group listeners: it keeps the default sender color and ignores friend invitation,
     * private group invitation and rematch events.
     */
    abstract class GroupConversationAdapterListener : ConversationAdapter.Listener {
        override fun getSenderColor(sender: Individual): Int {
            return super.getSenderColor(sender)
        }

        override fun onFriendInvitationResponse(message: Message, paidMedia: Boolean) {
            // no-op
        }

        override fun onPrivateGroupInvitationResponse(privateGroup: PrivateGroup, clickedPlus: Boolean) {
            // no-op
        }

        override fun onGameRematch(gameMessage: GameMessage) {
            // no-op
        }
    }
}
