/*
 * Holds the views of an image message row: a rounded image, the sender's name and picture, and a
 * user effects layout. init rounds the image corners, starts in the recycled state with name and
 * picture hidden, and sets the semibold font on the name. bindName clears effects, hands name text
 * and effects to the shared helper, and shows the picture. onRecycled hides the picture and name
 * again.
 */
package unnamed

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity

class ImageMessageViewHolder(itemView: View) : MessageViewHolder(itemView) {
    internal val imageView: SimpleDraweeView = itemView.findViewById(R.id.message_image_view) as SimpleDraweeView
    internal val nameView: TextView = itemView.findViewById(R.id.message_text_name) as TextView
    val pictureView: SimpleDraweeView = itemView.findViewById(R.id.message_text_picture) as SimpleDraweeView
    internal val effectsLayout: UserEffectsLayout = itemView.findViewById(R.id.user_effects_layout)

    init {
        val roundingParams = RoundingParams.fromCornersRadius(itemView.resources.getDimensionPixelSize(R.dimen.item_conversation_container_corner_radius).toFloat())
        // White is painted over the area outside the rounded corners instead of clipping the
        // image.
        roundingParams.setOverlayColor(Color.WHITE)
        imageView.hierarchy.setRoundingParams(roundingParams)
        onRecycled()

        nameView.typeface = MainActivity.Fonts.instance.semiboldFont
    }

    override fun bindName(name: String?, color: Int,
                          bindEffectsLayout: (UserEffectsLayout) -> Unit) {
        effectsLayout.hideEffects()
        (MessageViewHolder.Companion).bindNameText(nameView, name, color, effectsLayout, bindEffectsLayout)
        pictureView.visibility = View.VISIBLE
    }

    override fun onRecycled() {
        effectsLayout.hideEffects()
        pictureView.visibility = View.GONE
        nameView.visibility = View.GONE
    }
}
