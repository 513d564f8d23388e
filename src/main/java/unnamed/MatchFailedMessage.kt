/*
 * Represents a failed matchmaking attempt as a conversation list item whose preview text is the
 * pool id. The companion's addToBundle is the entry point: it logs the failure and puts a new
 * instance into the given bundle. The conversation link starts as null and is set only through
 * setConversation.
 */
package unnamed

import com.belberix.addressee.Addressee
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import com.belberix.ui.adapter.ConversationsAdapter

class MatchFailedMessage(addressee: Addressee, private val poolId: String) :
    Message(addressee), ConversationsAdapter.ListItem {
    private var conversation: Conversation? = null

    /**
     * List ordering uses the creation time inherited from Message.
     */
    override val timestamp: Long
        get() = createdTime

    override fun getPreviewText(): String = poolId

    fun setConversation(conversation: Conversation?) {
        this.conversation = conversation
    }

    fun getConversation(): Conversation? {
        return conversation
    }

    override val viewType: Int
        get() = ConversationsAdapter.ITEM_VIEW_TYPE_MATCH_FAILED

    override val type: Message.Type = Message.Type.MATCH_FAILED

    /**
     * A fixed value shared by every instance of this type.
     */
    override val sortOrder: Int
        get() = 4

    val poolIdText: String
        get() = poolId

    companion object {
        /**
         * Mutates the bundle passed in and returns that same bundle; only the pool id and
         * addressee are taken into the new message.
         */
        fun addToBundle(
            poopMessage: PoolKickMessage,
            addressee: Addressee,
            bundle: MessageManager.InsertMessageBundle
        ): MessageManager.InsertMessageBundle {
            val poolId = poopMessage.poolId
            UserActivityLogger.logGameMatchMakingFailed(poopMessage)
            bundle.message = MatchFailedMessage(addressee, poolId)
            return bundle
        }
    }
}
