/*
 * Base type for messages. It holds local and server ids, status, timestamps and the addressee, and
 * derives the sender and the room from them. Subclasses supply the type and may override the
 * incoming, display, notification, unread and preview hooks. delete() drops the message from the
 * pending list and from storage; in the storage callback it repoints the conversation to the last
 * read message and announces deleted text messages. A companion binary search finds messages in
 * lists sorted by localId.
 */
package com.belberix.messages

import android.content.res.Resources
import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.ui.full.MainActivity
import java.lang.ref.WeakReference
import plato.lib.common.UUID
import unnamed.MessageBucket
import unnamed.ChatTextMessage
import unnamed.TextMessageDeletedDeliverable

abstract class Message internal constructor(addressee: Addressee) {
    var localId: Long = 0
    var lastUpdated: Long = 0
    open var uuid: UUID? = null
    /**
     * If no individual has been set, an incoming (TO_ME) message reports its addressee as the
     * sender and any other status reports App.me.
     */
    open var individual: Individual? = null
        get() {
            var individual = field
            if (individual == null) {
                if (status == Status.TO_ME) {
                    individual = this.addressee as Individual
                } else {
                    individual = App.me
                }
            }
            return individual
        }
    var addressee = addressee
    /**
     * New messages start as UNSENT; TO_ME marks received ones and drives isIncoming and the sender
     * fallback.
     */
    open var status: Status = Status.UNSENT
    /**
     * Stamped with server time when the object is built; MessageDAO stores it as the lookup row's
     * t.
     */
    var createdTime = App.serverNow()
    /**
     * -1 until a server id is known.
     */
    var serverMsgId: Long = -1
    /** The local id of the row this message replaces; -1 for none. */
    var replacedId = -1L
    /** The public room a message belongs to: its addressee's public group id, null outside rooms. */
    val roomId: UUID?
        get() = addressee.publicGroupId
    var retryCount = -1
    var receivedTime = -1L // only used for upgrading from old versions

    override fun toString(): String {
        return "{id=" + localId + ",addressee=" + addressee + ",type=" + type + "}"
    }

    abstract val type: Type

    val isGroupAddressee: Boolean
        get() = Addressee.isGroup(addressee)

    val isPublicAddressee: Boolean
        get() = Addressee.isPublic(addressee)

    open fun isIncoming(): Boolean {
        return status == Status.TO_ME
    }

    /**
     * False by default; subclasses that override it let public messages pass isDisplayable.
     */
    open fun isSentByMe(): Boolean {
        return false
    }

    open fun shouldNotify(conversation: MessageBucket?): Boolean {
        return false
    }

    /**
     * The message leaves the pending list first, before the stored row is deleted.
     */
    fun delete() {
        App.pendingMessages.remove(this)

        SQLiteThread.instance.deleteMessageById(this) { deletedMessage, lastReadMessage ->
            val messageBucket =
                    App.activeConversations.get(addressee) as MessageBucket?

            if (messageBucket != null) {
                // The conversation's message is set to the last read message returned by the
                // delete and saved, so the conversation shows that message in place of the deleted
                // one.
                messageBucket.message = lastReadMessage
                SQLiteThread.instance.updateConversation(messageBucket)
            }

            // Only ChatTextMessage deletions dispatch TEXT_MESSAGE_DELETED, carrying the deleted
            // local id.
            if (deletedMessage is ChatTextMessage) {
                val event = TextMessageDeletedDeliverable(deletedMessage.localId)
                EventObservable.dispatchEvent(EventObservable.Event.TEXT_MESSAGE_DELETED, event)
            }
        }
    }

    open fun isDisplayable(conversation: MessageBucket?): Boolean {
        // group messages are never shown; public ones only when sent by me
        return !isGroupAddressee && (!isPublicAddressee || isSentByMe())
    }

    /**
     * First tries to add the message to a live, non-finishing MainActivity. Only when that fails
     * can the message raise the conversation's unread count.
     */
    open fun countUnread(
            wrActivity: WeakReference<MainActivity>,
            conversation: MessageBucket?
    ) {
        val activity = wrActivity.get()

        var addedToUi = false

        if (activity != null && !activity.isFinishing) {
            addedToUi = activity.addMessageToUi(this)
        }

        // A message not shown in the UI is counted when it is incoming or its retryCount is below
        // 16, and only if it is displayable and a conversation exists.
        if (!addedToUi && (status == Status.TO_ME || retryCount < 16)) {
            if (isDisplayable(conversation) && conversation != null) {
                conversation.unreadCount++
                conversation.unreadCount
            }
        }
    }

    open fun getPreviewText(): String? {
        return null
    }

    /**
     * Returns an empty string by default, while getPreviewText returns null by default.
     */
    open fun describe(resources: Resources): String? {
        return ""
    }

    enum class Status {
        UNSENT,
        SENT,
        RECEIVED_BY_SERVER,
        RECEIVED_BY_DEVICE,
        ERROR,
        TO_ME // received
    }

    enum class Type {
        TEXT,
        MOVE,
        PSESSION_INVITATION,
        PSESSION_INVITATION_RESPONSE,
        GROUP_INVITATION,
        GROUP_INVITATION_RESPONSE,
        FRIEND_INVITATION,
        FRIEND_INVITATION_RESPONSE,
        MATCH_MADE,
        USER_PROFILE_UPDATE,
        STATS_UPDATE,
        MATCH_FAILED,
        GROUP_MEMBER_TYPE_CHANGE,
        GROUP_PROFILE_UPDATE,
        PUBLIC_GROUP_TEXT_MESSAGE,
        SOCIAL_NETWORK_CONNECTION_UPDATE,
        XP_UPDATE,
        RICH_CONTENT,
        PRIVATE_GROUP_INVITATION,
        PRIVATE_GROUP_TEXT_MESSAGE,
        IN_APP_NOTIFICATION,
        PRIVATE_GROUP_ROLE_CHANGE,
        PRIVATE_GROUP_JOIN,
        ACQUIRED_ITEM
    }

    companion object {
        // binary search over a list of messages sorted by local id
        fun findIndexByLocalId(
                targetLocalId: Long,
                messageList: List<Message>
        ): Int {
            var low = 0
            var high = messageList.size - 1

            while (low <= high) {
                // Infix ushr binds after +, so this is (low + high) ushr 1; for example, low 0 and
                // high 9 give mid 4.
                val mid = low + high ushr 1
                val midVal = messageList[mid].localId

                if (midVal < targetLocalId) {
                    low = mid + 1
                } else if (midVal > targetLocalId) {
                    high = mid - 1
                } else {
                    return mid
                }
            }

            return -1  // key not found
        }
    }
}
