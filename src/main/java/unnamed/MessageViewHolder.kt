/*
 * Base RecyclerView holder for chat message rows: it owns the header container and date label and
 * toggles their visibility. Name binding and recycling are left as hooks for subclasses. The
 * companion holds static helpers that subclasses can call to fill a name label and to color a
 * message bubble from a ChatBubbleStyle.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.plato.android.R
import com.belberix.ui.customview.iap.UserEffectsLayout
import androidx.core.content.ContextCompat

open class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val baseContainer: LinearLayout
    private val dateView: TextView

    var bound = true
        set(value) {
            field = value
        }

    init {
        // Looked up once when the holder is created, not on each bind.
        baseContainer = itemView.findViewById(R.id.message_base_container)
        dateView = itemView.findViewById(R.id.message_date)
    }

    /**
     * Read back from the container itself, so it is true whenever the container is VISIBLE,
     * including its initial layout state.
     */
    val isHeaderVisible: Boolean
        get() = baseContainer.visibility == View.VISIBLE

    /**
     * Delegates to onRecycled, so subclasses that override only onRecycled get the same behavior
     * here.
     */
    open fun hideSender() = onRecycled()

    open fun onRecycled() {
        // Does nothing by default
    }

    fun setHeaderVisible(isVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden header takes no space in the row.
        baseContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setDateVisible(isVisible: Boolean) {
        dateView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setDateText(charSeq: CharSequence) {
        dateView.text = charSeq
    }

    open fun bindName(
        name: String?,
        nameColorId: Int,
        bindEffects: (UserEffectsLayout) -> Unit
    ) {
        // Does nothing by default
    }

    companion object {
        fun bindNameText(
            nameTextView: TextView,
            name: String?,
            nameColorId: Int,
            userEffectsLayout: UserEffectsLayout,
            bindEffects: (UserEffectsLayout) -> Unit
        ) {
            // A null or empty name hides the label and skips bindEffects, so effects are applied
            // only when a name is shown.
            if (name.isNullOrEmpty()) {
                nameTextView.visibility = View.GONE
            } else {
                nameTextView.text = name
                // nameColorId is a color resource id, resolved through the view's context.
                nameTextView.setTextColor(ContextCompat.getColor(nameTextView.context, nameColorId))
                nameTextView.visibility = View.VISIBLE
                bindEffects(userEffectsLayout)
            }
        }

        /**
         * Wraps the single text view in a one-element list for applyBubbleTheme.
         */
        fun applyBubbleThemeSingle(
            messageContainer: View,
            messageTextView: TextView,
            timeTextView: TextView,
            statusIcon: ImageView?,
            chatBubbleTheme: ChatBubbleStyle
        ) {
            applyBubbleTheme(messageContainer, listOf(messageTextView), timeTextView, statusIcon, chatBubbleTheme)
        }

        fun applyBubbleTheme(
            messageContainer: View,
            messageTextViews: List<TextView>,
            timeTextView: TextView,
            statusIcon: ImageView?,
            chatBubbleTheme: ChatBubbleStyle
        ) {
            // The container gets the style's own applyTo; each text view gets the message and link
            // colors, the time view the timestamp color, and the status icon, when present, a
            // color filter in the status color.
            chatBubbleTheme.applyTo(messageContainer)
            for (textView in messageTextViews) {
                textView.setTextColor(chatBubbleTheme.messageColor)
                textView.setLinkTextColor(chatBubbleTheme.linkColor)
            }
            timeTextView.setTextColor(chatBubbleTheme.timestampColor)
            statusIcon?.setColorFilter(chatBubbleTheme.statusColor)
        }
    }
}
