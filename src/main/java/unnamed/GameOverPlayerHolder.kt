package unnamed

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R

/**
 * One player's column in a game-over row (R.layout.item_message_game_over_player): the picture on
 * its background, the stats line (rating badge or win count) and the rating change.
 */
class GameOverPlayerHolder(private val root: View) {
    val playerStats: TextView = root.findViewById(R.id.game_over_player_stats)

    fun rootView(): View = root

    fun backgroundView(): View = root.findViewById(R.id.game_over_player_background)

    fun pictureView(): SimpleDraweeView = root.findViewById(R.id.game_over_player_picture)

    fun deltaView(): TextView = root.findViewById(R.id.game_over_player_delta)

    fun alignLeft() {
        (root as LinearLayout).gravity = Gravity.START
    }

    fun alignRight() {
        (root as LinearLayout).gravity = Gravity.END
    }

    /** The stats line becomes a rating badge, with the rating change under it. */
    fun showEloLayout() {
        playerStats.setBackgroundResource(R.drawable.plato_shape_rating_badge)
        deltaView().visibility = View.VISIBLE
    }

    /** The stats line is a plain win count; there is no rating change. */
    fun showWinsLayout() {
        playerStats.background = null
        deltaView().visibility = View.GONE
    }
}
