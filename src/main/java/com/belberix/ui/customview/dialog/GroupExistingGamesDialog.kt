/*
 * Shows a bottom sheet listing public group tables for one game type, with an option to start a
 * new game instead. Picking either option first dismisses the sheet, then calls the caller's
 * callback, either with the chosen table or with no argument.
 */
package com.belberix.ui.customview.dialog

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.belberix.ui.full.MainActivity
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.plato.android.R
import unnamed.ExpandedBottomSheetDialog
import unnamed.FilteredGroupGamesAdapter
import unnamed.GameType
import unnamed.PublicGroupTable

class GroupExistingGamesDialog(mainActivity: MainActivity, gameType: GameType, tablesProvider: () -> List<PublicGroupTable>,
                               onExistingGameClick: (PublicGroupTable) -> Unit, onStartNewGameClick: () -> Unit) :
        ExpandedBottomSheetDialog(mainActivity) {
    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_group_existing_games, null)
        rootView.findViewById<View>(R.id.create_new_game_text_view).setOnClickListener {
            dismiss()
            onStartNewGameClick()
        }
        val gamesRecyclerView = rootView.findViewById<VerticalDecoratedRecyclerView>(R.id.games_recycler_view)
        gamesRecyclerView.setItemDecorator()
        gamesRecyclerView.layoutManager = LinearLayoutManager(context)
        gamesRecyclerView.setHasFixedSize(true)
        // The provider is called once, at construction, so the list stays as it was when the sheet
        // opened.
        gamesRecyclerView.adapter = FilteredGroupGamesAdapter(gameType, tablesProvider()) {
            dismiss()
            onExistingGameClick(it)
        }
        setContentView(rootView)
    }
}
