/*
 * View holder for a game-join message row: its constructor sets the join text to the regular app
 * font, forces it visible and applies Util.styleGreenPill.
 */
package unnamed

import android.view.View
import android.widget.TextView
import com.plato.android.R
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

class GameJoinViewHolder(itemView: View) : MessageViewHolder(itemView) {
    internal val joinText: TextView = itemView.findViewById(R.id.message_game_join)

    init {
        joinText.typeface = MainActivity.Fonts.instance.regularFont
        joinText.visibility = View.VISIBLE
        Util.styleGreenPill(joinText)
    }
}
