/*
 * Shows one player's result on a game-over screen: avatar, rating badge with its change, rank and
 * win count. create builds the view and inflates its layout, which fills the lateinit view fields;
 * only after that may the setters and bind methods be called. Each bind method fills its text
 * views, sets their fonts and makes them visible.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.addressee.Addressee
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

/**
 * The constructor is private, so every instance comes through create, which inflates the children.
 */
class GameOverPlayerView private constructor(context: Context): RelativeLayout(context) {

    /**
     * Filled by inflateViews; reading any of these before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var avatarDraweeView: SimpleDraweeView
    lateinit var avatarContainer: FrameLayout
    lateinit var ratingTextView: TextView
    lateinit var ratingDeltaTextView: TextView
    lateinit var countOfWinsTextView: TextView
    lateinit var rankingTitleTextView: TextView
    lateinit var rankingValueTextView: TextView

    fun setAvatarContainerBackground() {
        avatarContainer.setBackgroundResource(R.drawable.plato_shape_circle_bg_green)
    }

    fun setAvatar(addressee: Addressee?) {
        PlayerPictures.setAddresseePicture(avatarDraweeView, addressee)
    }

    fun setOnAvatarClickListener(clickListener: (View) -> Unit) {
        avatarDraweeView.setOnClickListener(clickListener)
    }

    private fun inflateViews() {

        // attachToRoot is true, so the layout's views become children of this view and the
        // following findViewById calls find them.
        LayoutInflater.from(context).inflate(R.layout.item_game_over_player, this, true)

        avatarDraweeView = findViewById(R.id.avatar_drawee_view)
        avatarContainer = findViewById(R.id.avatar_container)
        ratingTextView = findViewById(R.id.rating_text_view)
        ratingDeltaTextView = findViewById(R.id.rating_delta_text_view)
        countOfWinsTextView = findViewById(R.id.count_of_wins_text_view)
        rankingTitleTextView = findViewById(R.id.ranking_title_text_view)
        rankingValueTextView = findViewById(R.id.ranking_value_text_view)

    }

    fun bindRating(rating: Int, ratingDelta: Int, rank: Int) {

        ratingTextView.text = rating.toString()
        ratingTextView.typeface = MainActivity.Fonts.instance.boldFont
        // Tints the badge drawable already set as the text view's background with a colour chosen
        // from the rating.
        val ratingBadgeBackground = ratingTextView.background
        val ratingBadgeColor = Util.getRatingBadgeColor(rating)
        DrawableUtils.tintDrawable(ratingBadgeBackground, ratingBadgeColor)
        ratingTextView.visibility = View.VISIBLE

        // The rating change gets its own text colour from getDeltaColor.
        ratingDeltaTextView.text = Util.formatRatingDelta(ratingDelta, context)
        ratingDeltaTextView.typeface = MainActivity.Fonts.instance.boldFont
        ratingDeltaTextView.setTextColor(Util.getDeltaColor(ratingDelta))
        ratingDeltaTextView.visibility = View.VISIBLE

        rankingValueTextView.text = rank.toString()
        rankingValueTextView.typeface = MainActivity.Fonts.instance.semiboldFont
        rankingValueTextView.visibility = View.VISIBLE
        rankingTitleTextView.visibility = View.VISIBLE
        rankingTitleTextView.typeface = MainActivity.Fonts.instance.boldFont

    }

    fun bindWins(wins: Int) {
        // wins is passed both as the plural quantity and as the format argument, so 1 can select a
        // singular form and 5 a plural one.
        countOfWinsTextView.text = resources.getQuantityString(
            R.plurals.plato_wins,
            wins,
            wins
        )
        countOfWinsTextView.typeface = MainActivity.Fonts.instance.regularFont
        countOfWinsTextView.visibility = View.VISIBLE
    }

    companion object {
        fun create(context: Context): GameOverPlayerView {
            val playerView = GameOverPlayerView(context)
            playerView.inflateViews()
            return playerView
        }
    }
}
