/*
 * Shows a full-screen popup for choosing a game and lets callers fill its list. show dismisses any
 * open popup, inflates the layout, and wires the close button and title font. It then passes the
 * games list LinearLayout to the caller's lambda and stores the new PopupWindow in PopupUtils
 * before showing it at the bottom of the container. populateGameList reaches the same list through
 * PopupUtils.popupWindow, so it does nothing when no popup is stored.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.plato.android.R
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils

object GamesChooserPopup {

    internal object CloseButtonListener : View.OnClickListener {
        override fun onClick(v: View) {
            PopupUtils.dismissPopupWindow()
        }
    }

    fun show(
            context: Context,
            popupContainer: ViewGroup,
            setGameList: (LinearLayout) -> Unit) {
        PopupUtils.dismissPopupWindow()
        val contentView = LayoutInflater.from(context)
                .inflate(R.layout.chat_bar_games_chooser, popupContainer, false) as ViewGroup

        contentView.findViewById<ImageButton>(R.id.close_button).setOnClickListener(CloseButtonListener)

        val titleTextView = contentView.findViewById<TextView>(R.id.select_game_title)
        titleTextView.typeface = MainActivity.Fonts.boldFont

        val gamesListContainer = findGamesList(contentView)
        // The lambda runs only when the inflated layout contains the games list.
        if (gamesListContainer != null) {

            setGameList(gamesListContainer)
        }

        val popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false)
        // Stored in PopupUtils, which is where populateGameList finds it later.
        PopupUtils.popupWindow = popupWindow
        PopupUtils.showPopupAtBottom(popupContainer)
    }

    fun populateGameList(setGameList: (LinearLayout) -> Unit) {
        findGamesList(getPopupContentView())?.let { setGameList(it) }
    }

    private fun getPopupContentView(): View? {
        return PopupUtils.popupWindow?.contentView
    }

    /**
     * Returns null when the view is null or has no view with the games list id.
     */
    private fun findGamesList(view: View?): LinearLayout? = view?.findViewById(R.id.plato_container_chooser_games_list)
}
