/*
 * Reacts to each edit of the chat box. It limits the text to two line breaks, sends typing
 * notifications for a non-null addressee and tints the send button by whether the buffer is empty.
 */
package com.belberix.ui.full

import android.text.Editable
import android.widget.EditText
import android.widget.ImageView
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.utils.Util

@Suppress("MemberVisibilityCanBePrivate")
class ChatBoxTextChangedCallback (val fragment : BaseConversationFragment,  val chatBox : EditText, val addressee: Addressee?, private val sendButtonTintColorForEmptyText : Int, val sendButton: ImageView) : Function2<Int, Editable, Unit> {

    override fun invoke(start: Int, editable: Editable) {

        val newLineCount = Util.countChar(editable.toString(), '\n')

        // At most two line breaks are kept in the chat box
        if (newLineCount > 2) {
            // For example, 4 line breaks means the last 2 are removed and the cursor moves back by
            // 2 from start. The early return skips the rest, which runs on the change that setText
            // causes.
            val removeAmount = newLineCount - 2
            chatBox.setText(Util.removeLastChars(editable, '\n', removeAmount))
            chatBox.setSelection(start-removeAmount)
            return
        }

        // The start value is taken as the sign of whether the buffer is empty.
        val bufferIsEmpty = start == 0

        if (addressee != null) {

            if (!fragment.typingNotified && !bufferIsEmpty) {
                App.notifyTyping(addressee, true)
                fragment.typingNotified = true
            }

            // The typing status is reset after a pause, or almost at once when the box is empty
            val postDelay = if (bufferIsEmpty) 1L else 1500L

            // Clears every pending callback on the shared handler, so only the latest reset is
            // left waiting.
            fragment.handler.removeCallbacksAndMessages(null)
            fragment.handler.postDelayed(ChatBoxPostRunnable(this), postDelay)
        }

        val newColor : Int = if (bufferIsEmpty) {
            sendButtonTintColorForEmptyText
        } else {
            MainActivity.Colors.activeColor()
        }

        sendButton.setColorFilter(newColor)
    }

}
