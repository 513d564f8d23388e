/*
 * Horizontal row of two equal-width game choosers, each inflated from the same item_chooser
 * layout, with a thin spacer between them. The constructor builds both halves and keeps their
 * image, title and status views in fields. The public setters only forward to those views: images
 * go through PlayerPictures.setGamePicture, clicks are attached to the image view alone, and text
 * goes through bindChooser.
 */
package unnamed

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.ui.full.MainActivity

class GameChooserView(context: Context) : LinearLayout(context) {

    val gameImageView: SimpleDraweeView
    val leftTextView: TextView
    val leftStatusView: TextView

    val rightGameImageView: SimpleDraweeView
    val rightTextView: TextView
    val rightStatusView: TextView

    init {
        // Full width and wrapped height, with an element_padding_tiny gap below so stacked rows
        // stay apart.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            resources.getDimensionPixelSize(R.dimen.element_padding_tiny).let { padding ->
                setMargins(0, 0, 0, padding)
            }
        }
        orientation = HORIZONTAL

        val leftGameContainer = (inflate(context, R.layout.item_chooser, null) as ConstraintLayout).apply {
            // Zero width plus weight 0.5 on both halves makes them split the width left after the
            // spacer equally; for example, 1000 px minus an 8 px spacer gives 496 px each.
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                weight = 0.5f
            }
        }
        gameImageView = leftGameContainer.findViewById(R.id.game_image_view)
        leftTextView = leftGameContainer.findViewById(R.id.game_text_view)
        leftStatusView = leftGameContainer.findViewById(R.id.game_status_view)
        // Both halves use the title typeface for the game name and for the status badge.
        leftStatusView.typeface = MainActivity.fonts.instance.getTitleTypeface()
        leftTextView.typeface = MainActivity.fonts.instance.getTitleTypeface()
        addView(leftGameContainer)

        // Spacer of element_padding_tiny width filling the row height; it has no content and only
        // separates the halves.
        val separator = View(context)
        val separatorParams = RelativeLayout.LayoutParams(
            resources.getDimensionPixelSize(R.dimen.element_padding_tiny),
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        separator.layoutParams = separatorParams
        addView(separator)

        // Built the same way as the left half so both share identical sizing and view ids.
        val rightGameContainer = (inflate(context, R.layout.item_chooser, null) as ConstraintLayout).apply {
            layoutParams = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                weight = 0.5f
            }
        }
        rightGameImageView = rightGameContainer.findViewById(R.id.game_image_view)
        rightTextView = rightGameContainer.findViewById(R.id.game_text_view)
        rightStatusView = rightGameContainer.findViewById(R.id.game_status_view)
        rightStatusView.typeface = MainActivity.fonts.instance.getTitleTypeface()
        rightTextView.typeface = MainActivity.fonts.instance.getTitleTypeface()
        addView(rightGameContainer)
    }

    fun setLeftText(text: String?, status: String?) {
        bindChooser(leftTextView, leftStatusView, text, status)
    }

    fun setRightText(text: String?, status: String?) {
        bindChooser(rightTextView, rightStatusView, text, status)
    }

    fun setLeftChooserImage(game: GameType?) {
        PlayerPictures.setGamePicture(gameImageView, game)
    }

    fun setLeftChooserOnClickListener(onClickListener: OnClickListener) {
        gameImageView.setOnClickListener(onClickListener)
    }

    fun setRightChooserImage(game: GameType?) {
        PlayerPictures.setGamePicture(rightGameImageView, game)
    }

    fun setRightChooserOnClickListener(onClickListener: OnClickListener) {
        rightGameImageView.setOnClickListener(onClickListener)
    }

    /**
     * Sets the title even when text is null. A null or empty status hides the badge; otherwise the
     * badge shows the status on a blue background when it equals the your-turn string resource,
     * and on gray for any other value.
     */
    fun bindChooser(textView: TextView, statusView: TextView, text: String?, status: String?) {
        textView.text = text
        if (TextUtils.isEmpty(status)) {
            statusView.visibility = View.GONE
        } else {
            statusView.visibility = View.VISIBLE
            statusView.text = status
            val isYourTurn = resources.getString(R.string.plato_your_turn) == status
            statusView.setBackgroundResource(
                if (isYourTurn) R.drawable.plato_shape_button_blue
                else R.drawable.plato_shape_button_gray
            )
        }
    }
}
