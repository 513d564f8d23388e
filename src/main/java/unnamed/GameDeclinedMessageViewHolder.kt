/*
 * Holds and styles the views of a chat row for a declined game message. The constructor looks up
 * each child view, sets fonts and calls onRecycled, so a new holder starts with the sender picture
 * and name hidden until bindName shows them. setStatus and applyEffects forward to shared helpers
 * in UiUtils and MessageViewHolder and pass the optional status icon as it is. Every other
 * looked-up id must exist in the layout: a missing one fails the non-null assignment and
 * construction throws.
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

class GameDeclinedMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {
    val userPicture: SimpleDraweeView = itemView.findViewById<SimpleDraweeView>(R.id.message_game_declined_picture_user)
    private val nameText: TextView = itemView.findViewById<TextView>(R.id.message_game_declined_name)
    val gamePicture: SimpleDraweeView = itemView.findViewById<SimpleDraweeView>(R.id.message_game_declined_picture_game)
    private val titleText: TextView = itemView.findViewById<TextView>(R.id.message_game_declined_title)
    val timeText: TextView = itemView.findViewById<TextView>(R.id.message_game_declined_time)
    private val effectsLayout: UserEffectsLayout = itemView.findViewById<UserEffectsLayout>(R.id.user_effects_layout)
    /**
     * Nullable because the layout may lack this view; setStatus and applyEffects pass it on
     * unchanged.
     */
    private val statusIcon: ImageView? = itemView.findViewById<ImageView>(R.id.message_game_declined_status)
    private val contentContainer: ViewGroup = itemView.findViewById<ViewGroup>(R.id.message_game_declined_content_container)

    init {
        titleText.typeface = MainActivity.Fonts.instance.regularFont
        nameText.typeface = MainActivity.Fonts.instance.semiboldFont
        timeText.typeface = MainActivity.Fonts.instance.regularFont
        // Starts in the recycled state, so no picture or name shows until bindName runs.
        onRecycled()
    }

    fun setStatus(status: Message.Status) {
        UiUtils.setStatusIcon(statusIcon, status)
    }

    /**
     * Only the picture and name are reset; the game picture, title and time keep their values
     * until rebound.
     */
    override fun onRecycled() {
        userPicture.visibility = View.GONE
        nameText.visibility = View.GONE
    }

    fun applyEffects(chatBubbleTheme: ChatBubbleStyle) {
        MessageViewHolder.applyBubbleThemeSingle(contentContainer, titleText, timeText,statusIcon, chatBubbleTheme)
    }

    override fun bindName(name: String?, color: Int, bindEffects: (UserEffectsLayout) -> Unit) {
        // Clears effects from an earlier binding before bindNameText applies any new ones through
        // bindEffects.
        effectsLayout.hideEffects()
        MessageViewHolder.bindNameText(nameText, name, color, effectsLayout, bindEffects)
        // Undoes onRecycled whatever name is, null included.
        userPicture.visibility = View.VISIBLE
    }
}
