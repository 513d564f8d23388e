/*
 * Models a plain text chat message and builds one from an incoming TextPacket. describe extracts
 * HTML content only for the official addressee. countUnread first offers the message to a live
 * MainActivity and otherwise may raise the bucket's unread count. appendPoopMessage leaves the
 * bundle's message unset for blocked senders.
 */
package unnamed

import android.content.res.Resources
import com.belberix.App
import com.belberix.LocalData
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.enemies.BlockedUserUtils
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import com.belberix.network.Network
import com.belberix.realm.RealmData
import com.belberix.ui.full.MainActivity
import java.lang.ref.WeakReference

/**
 * Represents a text message.
 */
open class ChatTextMessage(recipient: Addressee, val text: String) : Message(recipient) {
    override val type: Message.Type = Message.Type.TEXT

    val rawText: String get() = text

    override fun describe(resources: Resources): String {
        // For the App.platoOfficial addressee the text goes through
        // HtmlMessageContent.extractHtmlContent; every other addressee gets the text unchanged.
        return if (App.platoOfficial == addressee) {
            HtmlMessageContent.extractHtmlContent(text)
        } else {
            text
        }
    }

    override fun getPreviewText(): String {
        return text
    }

    override fun countUnread(wrActivity: WeakReference<MainActivity>, c: MessageBucket?) {
        val activity = wrActivity.get()

        // If the activity is alive and accepts the message into its UI, nothing is counted as
        // unread.
        if (activity != null && !activity.isFinishing) {
            val added = activity.addMessageToUi(this)
            if (added) {
                return
            }
        }

        // Only messages with status TO_ME or fewer than 16 retries are counted; for example, a
        // message with another status and retryCount 16 is skipped.
        if (status == Message.Status.TO_ME || retryCount < 16) {
            if (isDisplayable(c)) {
                if (c != null) ++c.unreadCount

                if (Addressee.isGroup(addressee)) {
                    val record = LocalData.readPrivateGroupGameMessages(addressee as Group)
                    // When the group's first private game message is not yet accepted, its
                    // sessionId is copied into the bucket.
                    if (record.size > 0 && !record[0].isAccepted) {
                        val pending = record[0]
                        c?.let {
                            it.sessionId = pending.sessionId
                        }
                    }
                }
            }
        }
    }

    companion object {
        fun appendPoopMessage(
                poopMessage: TextPacket, addressee: Addressee, bundle: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {
            val realm = RealmData.openRealm()
            // use closes the realm after the blocked check, including on the early return below.
            realm.use {
                val blocked = BlockedUserUtils.isBlocked(realm, bundle.sender.safeName)
                // For a blocked sender a typing notice is sent, and the bundle is returned without
                // a new message being set.
                if (blocked) {
                    Network.sendTyping(bundle.sender,
                            bundle.senderDeviceId,
                            bundle.senderMessageId,
                            poopMessage.addressee)
                    return bundle
                }
            }

            bundle.message = ChatTextMessage(addressee, poopMessage.text)

            return bundle
        }
    }
}
