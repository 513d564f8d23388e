/*
 * Shows the given sessions in a bottom sheet and lets the user pick one or start a new game;
 * either tap dismisses the sheet before the matching callback runs, so the caller gets back a
 * session or a game type.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.plato.android.R
import com.belberix.App
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView

class ConversationExistingGamesDialog(private val activity: Activity, val pSessions: ArrayList<App.PSession>,
                                private val onExistingGameClick: (App.PSession) -> Unit,
                                private val onNewGameClick: (GameType) -> Unit)
    : ExpandedBottomSheetDialog(activity) {

    init {
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_group_existing_games, null)
        val createNewGameView = view.findViewById<View>(R.id.create_new_game_text_view) as View
        // Needs a non-empty pSessions when tapped: the new game takes the first session's type, so
        // an empty list throws instead.
        createNewGameView.setOnClickListener {
            dismiss()
            // a new game uses the type of the existing sessions
            onNewGameClick(pSessions[0].type)
        }
        val recyclerView = view.findViewById<VerticalDecoratedRecyclerView>(R.id.games_recycler_view) as VerticalDecoratedRecyclerView
        recyclerView.setItemDecorator()
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        val adapter = ConversationExistingGamesAdapter(pSessions, object : ConversationExistingGamesAdapter.OnSessionClickListener {
            override fun onSessionClick(pSession: App.PSession?) {
                dismiss()
                // The listener's parameter may be null, but a null session throws here instead of
                // reaching onExistingGameClick.
                onExistingGameClick(pSession!!)
            }
        })
        recyclerView.adapter = adapter
        setContentView(view)
    }
}
