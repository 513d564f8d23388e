/*
 * A chat text message of the private-group type. describe prefixes the sender's name when there is
 * one, and countUnread first offers the message to a live activity, counting it as unread only
 * when that fails.
 */
package unnamed

import android.content.res.Resources
import android.text.TextUtils
import com.belberix.App
import com.belberix.messages.Message
import com.belberix.rooms.PrivateGroup
import com.belberix.ui.full.MainActivity
import java.lang.ref.WeakReference

class PrivateGroupTextMessage : ChatTextMessage {
    override val type = Message.Type.PRIVATE_GROUP_TEXT_MESSAGE

    constructor(addressee: PrivateGroup, text: String) : super(addressee, text)

    override fun describe(resources: Resources): String {
        var name: String? = null
        val g = individual
        if (g != null) {
            name = g.name
        }
        // An absent or empty name leaves just the raw text; otherwise the form is name: text.
        return if (TextUtils.isEmpty(name)) rawText else name + ": " + rawText
    }

    override fun countUnread(wrActivity: WeakReference<MainActivity>, unreadCounts: MessageBucket?) {
        val a = wrActivity.get()
        var displayed = false
        if (a != null && !a.isFinishing) {
            displayed = a.addMessageToUi(this)
        }
        if (!displayed && isDisplayable(unreadCounts) && individual != null) {
            // The user's own messages and a null bucket never raise the count.
            if (App.me.id != individual?.id && unreadCounts != null) {
                unreadCounts.unreadCount = unreadCounts.unreadCount + 1
            }
        }
    }
}
