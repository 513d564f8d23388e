/*
 * Adapts a MessageBucket and its PSession list into a ConversationsAdapter list entry with sort
 * order and view type 2.
 */
package unnamed

import com.belberix.App
import com.belberix.ui.adapter.ConversationsAdapter
import java.util.LinkedList

class ConversationItem(var conversation: MessageBucket, val pSessions: LinkedList<App.PSession>) :
    ConversationsAdapter.ListItem {

    override val sortOrder: Int = 2
    override val viewType: Int = 2
    /**
     * This is read on each access, so assigning a new conversation changes the timestamp the
     * adapter sees.
     */
    override val timestamp: Long
        get() = conversation.createdAt
}
