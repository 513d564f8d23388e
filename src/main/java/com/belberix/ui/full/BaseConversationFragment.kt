/*
 * Holds shared behaviour for conversation screens. It subscribes to text-message-deleted events,
 * shop events and the base fragment's events, and refreshes content when a shop event arrives. Its
 * chat box watcher sends typing-started and typing-stopped notifications and sets the send
 * button's tint. The handler and the typingNotified flag are shared with
 * ChatBoxTextChangedCallback and ChatBoxPostRunnable. The callback sets the flag and posts a
 * delayed reset, and resetAddressee clears it. Subclasses provide refreshContent and react to
 * deleted messages in onDelayElapsed.
 */
package com.belberix.ui.full

import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.widget.EditText
import android.widget.ImageView
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.event.EventObservable
import com.belberix.ui.customview.chooser.MultipleChooser
import com.belberix.ui.customview.iap.ShopView
import unnamed.ChatTextMessage
import unnamed.TextMessageDeletedDeliverable
import unnamed.LengthTextWatcher

@Suppress("PrivatePropertyName")
abstract class BaseConversationFragment : BaseFragment() {

    /**
     * Returns the list that init builds once, so it is not rebuilt on every access.
     */
    override val subscribedEvents: List<EventObservable.Event>
        get() {
        return events
    }

    // region State

    internal val handler = Handler()
    private val events : List<EventObservable.Event>

    init {
        // The base class getter is reached through super, because this class's own getter would
        // read events before it is assigned.
        events = mutableListOf(EventObservable.Event.TEXT_MESSAGE_DELETED).apply {
            addAll(ShopView.observedEvents)
            addAll(super@BaseConversationFragment.subscribedEvents)
        }
    }

    /**
     * Stops repeat typing-started notifications until resetAddressee clears it.
     */
    var typingNotified = false
    protected var chatBoxWatcher : LengthTextWatcher? = null

    // endregion

    // region Bind Content

    abstract fun refreshContent()

    // endregion

    // region Keyboard

    fun getKeyboardHeight(): Int {

        // The keyboard height is the display height minus the bottom of the visible window area.
        // For example, 1920 - 1200 = 720. With no activity, both values stay 0 and the result is
        // 0.
        val r = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(r)

        val screenHeight = Point().apply { activity?.windowManager?.defaultDisplay?.getSize(this) }.y

        return screenHeight - r.bottom
    }

    // endregion

    // region Text Message Options

    fun showTextMessageOptions(message: ChatTextMessage, displayedText: String) {
        withMainActivity(TextMessageOptionsCallback(this, displayedText, message))
    }

    // endregion

    // region Length Text Watcher

    fun setChatBoxTextChangedListener(chatBox : EditText, sendButton : ImageView, addressee: Addressee? = null, sendButtonTintColorForEmptyText : Int = MainActivity.Colors.inactiveColor()) {

        // The watcher is stored so that removeChatBoxTextChangedListener can later detach this
        // exact instance.
        val watcher = LengthTextWatcher(ChatBoxTextChangedCallback(this, chatBox, addressee, sendButtonTintColorForEmptyText, sendButton))

        chatBox.addTextChangedListener(watcher)

        chatBoxWatcher = watcher
    }

    /**
     * Sends a typing-stopped notification and lets the next non-empty edit send typing-started
     * again.
     */
    fun resetAddressee(addressee: Addressee) {
        App.notifyTyping(addressee, false)
        typingNotified = false
    }

    fun removeChatBoxTextChangedListener(chatBox: EditText?) {
        chatBox?.apply { removeTextChangedListener(chatBoxWatcher) }
        chatBoxWatcher = null
    }

    // endregion

    // region Event Handling

    abstract fun onDelayElapsed(messageId: Long)

    override fun onEvent(eventType: EventObservable.Event, payload: EventObservable.EventPayload?) {
        super.onEvent(eventType, payload)
        // Shop events are forwarded so the content is refreshed when one applies.
        MultipleChooser.forwardShopEvent(eventType) { refreshContent() }
        // The deletion is handled only when the payload has the expected type, and the handler
        // receives its message id.
        if (eventType == EventObservable.Event.TEXT_MESSAGE_DELETED && payload is TextMessageDeletedDeliverable) {
            onDelayElapsed(payload.messageId)
        }
    }

    // endregion
}
