/*
 * Holds the views of a gift message row and controls which of them show for the sender. The views
 * are looked up once; property initializers run before init, so they exist when init sets the
 * fonts and runs onRecycled. A fresh holder therefore starts with the name and avatar hidden until
 * bindName is called.
 */
package unnamed

import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity

class GiftMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {
    val userName: TextView = itemView.findViewById(R.id.message_gift_user_name)
    val avatar: SimpleDraweeView = itemView.findViewById(R.id.message_gift_user_avatar)
    val effects: UserEffectsLayout = itemView.findViewById(R.id.user_effects_layout)
    val container: View = itemView.findViewById(R.id.message_gift_container)
    val description: TextView = itemView.findViewById(R.id.message_gift_description)
    val image: SimpleDraweeView = itemView.findViewById(R.id.message_gift_image)

    init {
        userName.typeface = MainActivity.Fonts.instance.semiboldFont
        description.typeface = MainActivity.Fonts.instance.regularFont
        onRecycled()
    }

    /**
     * Clears previous effects before bindNameText draws the name and runs bindEffects, then shows
     * the avatar.
     */
    override fun bindName(name: String?, color: Int, bindEffects: (UserEffectsLayout) -> Unit) {
        effects.hideEffects()
        MessageViewHolder.bindNameText(userName, name, color, effects, bindEffects)
        avatar.visibility = View.VISIBLE
    }

    override fun onRecycled() {
        effects.hideEffects()
        avatar.visibility = View.GONE
        userName.visibility = View.GONE
    }
}
