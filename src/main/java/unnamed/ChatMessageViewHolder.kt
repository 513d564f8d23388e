/*
 * Binds one text chat message row: construction looks up the name, picture, effects, text, time,
 * status and bubble views once, sets their fonts, and resets the row to its recycled state.
 * Callers fill text and time through the getters, set the status icon with updateStatus, style the
 * bubble with applyEffects, and call bindName when the sender should be shown. onRecycled hides
 * picture, name and effects again so a reused row carries nothing over.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.messages.Message
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity

class ChatMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {
    private val nameView: TextView = itemView.findViewById(R.id.message_text_name)
    private val pictureView: SimpleDraweeView = itemView.findViewById(R.id.message_text_picture)
    private val userEffectsView: UserEffectsLayout = itemView.findViewById(R.id.user_effects_layout)
    private val messageView: TextView = itemView.findViewById(R.id.message_text_text)
    private val timeView: TextView = itemView.findViewById(R.id.message_text_time)
    /**
     * Nullable because findViewById returns null when the inflated layout has no view with this
     * id.
     */
    private val statusView: ImageView? = itemView.findViewById(R.id.message_text_status)
    private val bubbleContainer: ViewGroup = itemView.findViewById(R.id.message_text_container)

    init {
        nameView.typeface = MainActivity.fonts.semiboldFont
        messageView.typeface = MainActivity.fonts.regularFont
        timeView.typeface = MainActivity.fonts.regularFont
        // A new holder starts in the same hidden state as a recycled one.
        onRecycled()
    }

    fun getPictureView() = pictureView

    fun getMessageText() = messageView

    val textView: TextView get() = messageView

    fun getTimeText() = timeView

    fun updateStatus(status: Message.Status) {
        UiUtils.setStatusIcon(statusView, status)
    }

    override fun onRecycled() {
        userEffectsView.hideEffects()
        pictureView.visibility = View.GONE
        nameView.visibility = View.GONE
    }

    fun applyEffects(chatBubbleTheme: ChatBubbleStyle) {
        MessageViewHolder.applyBubbleThemeSingle(bubbleContainer, messageView, timeView, statusView, chatBubbleTheme)
    }

    override fun bindName(name: String?, userId: Int, bindEffects: (UserEffectsLayout) -> Unit) {
        // Effects are cleared before binding so ones from a previous row do not stay visible.
        userEffectsView.hideEffects()
        MessageViewHolder.bindNameText(nameView, name, userId, userEffectsView, bindEffects)
        pictureView.visibility = View.VISIBLE
    }
}
