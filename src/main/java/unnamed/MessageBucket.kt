/*
 * Holds one conversation's state for an addressee: its latest message, unread count, session id
 * and timestamps. Setting message also sets lastMessageTimestamp to the message's localId, or -1
 * when it is null. The companion decides which message types a bucket accepts.
 */
package unnamed

import com.belberix.addressee.Addressee
import com.belberix.messages.Message

import plato.lib.common.UUID

class MessageBucket(var addressee: Addressee) {

    companion object {

        val supportedTypes = arrayOf(
            Message.Type.TEXT,
            Message.Type.FRIEND_INVITATION,
            Message.Type.FRIEND_INVITATION_RESPONSE,
            Message.Type.GROUP_INVITATION,
            Message.Type.RICH_CONTENT,
            Message.Type.PRIVATE_GROUP_TEXT_MESSAGE,
            Message.Type.PRIVATE_GROUP_INVITATION,
            Message.Type.IN_APP_NOTIFICATION,
            Message.Type.ACQUIRED_ITEM)

        /**
         * Scans the nine listed types; any other type, such as STATS_UPDATE, gives false.
         */
        fun isSupported(message: Message): Boolean {
            for (supportedType in supportedTypes) {
                if (message.type == supportedType) {
                    return true
                }
            }

            return false
        }
    }

    var message: Message? = null
        set(value) {
            field = value
            lastMessageTimestamp = value?.localId ?: -1
        }

    var unreadCount: Int = 0

    var sessionId: UUID? = null

    /**
     * Kept in step by the message setter, with -1 meaning no message; assigning it directly lets
     * it drift from message.
     */
    var lastMessageTimestamp: Long = -1

    /**
     * Wall-clock milliseconds when this bucket object was created.
     */
    var createdAt = System.currentTimeMillis()

    override fun toString(): String {

        val ret = StringBuilder("{addressee:").append(addressee)

        ret.append(", unread:").append(unreadCount)

        // When message is null it is left out, giving only the addressee and unread parts.
        if (message != null) {
            ret.append(", message:").append(message)
        }

        ret.append("}")

        return ret.toString()
    }
}
