/*
 * Holds the views of a game message row: it looks them up once, sets their fonts and resets
 * visibility through onRecycled. bindName clears old effects and shows the user picture.
 * hideAvatar and onRecycled hide the name and the picture. applyEffects styles the container,
 * three text views, the time and the status through applyBubbleTheme.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity

abstract class GameMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {

    val contentContainer: ConstraintLayout
    val gamePicture: SimpleDraweeView
    val titleView: TextView
    val subtitleView: TextView
    val tableNameView: TextView
    val timeView: TextView
    val userPicture: SimpleDraweeView
    val nameView: TextView
    val effectsLayout: UserEffectsLayout

    /**
     * Nullable because the layout may lack this id, in which case findViewById returns null.
     * applyEffects passes it on as it stands.
     */
    var statusView: ImageView? = null

    /**
     * Property initializers run in declaration order, so statusView's null initializer runs before
     * this block; moving that declaration below init would reset the found view to null.
     */
    init {
        contentContainer = itemView.findViewById(R.id.message_game_content_container)
        gamePicture = itemView.findViewById(R.id.message_game_picture_game)
        titleView = itemView.findViewById(R.id.message_game_title)
        subtitleView = itemView.findViewById(R.id.message_game_subtitle)
        tableNameView = itemView.findViewById(R.id.message_game_tableName)
        timeView = itemView.findViewById(R.id.message_game_time)
        userPicture = itemView.findViewById(R.id.message_game_picture_user)
        nameView = itemView.findViewById(R.id.message_game_name)
        effectsLayout = itemView.findViewById(R.id.user_effects_layout)
        statusView = itemView.findViewById(R.id.message_game_status)

        nameView.typeface = MainActivity.Fonts.instance.semiboldFont
        subtitleView.typeface = MainActivity.Fonts.instance.regularFont
        tableNameView.typeface = MainActivity.Fonts.instance.regularFont
        timeView.typeface = MainActivity.Fonts.instance.regularFont
        titleView.typeface = MainActivity.Fonts.instance.semiboldFont

        // Calls an open method during construction, so a subclass override runs before the
        // subclass's own properties are initialized.
        onRecycled()
    }

    fun hideAvatar() {
        nameView.visibility = View.GONE
        userPicture.visibility = View.GONE
    }

    /**
     * Hides only the name and the picture; tableNameView keeps whatever visibility it has.
     */
    override fun hideSender() = hideAvatar()

    fun applyEffects(chatBubbleTheme: ChatBubbleStyle) {
        val textViews = arrayListOf(titleView, subtitleView, tableNameView)
        // The time and status views go in separately from the three content text views.
        applyBubbleTheme(contentContainer, textViews, timeView, statusView, chatBubbleTheme)
    }

    override fun onRecycled() {
        effectsLayout.hideEffects()
        nameView.visibility = View.GONE
        userPicture.visibility = View.GONE
        tableNameView.visibility = View.GONE
    }

    override fun bindName(
        name: String?, previousMessageType: Int,
        bindEffects: (UserEffectsLayout) -> Unit
    ) {
        // Clears effects left from an earlier binding before bindNameText runs.
        effectsLayout.hideEffects()
        bindNameText(nameView, name, previousMessageType, effectsLayout, bindEffects)
        // nameView's visibility is not set here, so after onRecycled has left it GONE it changes
        // only if bindNameText sets it.
        userPicture.visibility = View.VISIBLE
    }
}
