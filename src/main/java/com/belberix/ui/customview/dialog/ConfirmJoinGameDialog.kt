/*
 * Builds a confirmation dialog that describes a game before the user joins it, from either a
 * public group table or a game session. Both constructors reduce their source to the same inputs:
 * game type, settings JSON, table name, and a callback that fills the player area. They then
 * delegate to bindGameDetails, which inflates the layout, fills it and sets it as the dialog's
 * view. The join button dismisses the dialog before running the caller's callback, while cancel
 * only dismisses.
 */
package com.belberix.ui.customview.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.game.type.GameTypeManager
import com.belberix.ui.customview.GamePlayerLayout
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util
import org.json.JSONObject
import unnamed.BaseDialog
import unnamed.GameSession
import unnamed.GameType
import unnamed.PlayerPictures
import unnamed.PublicGroupTable

class ConfirmJoinGameDialog : BaseDialog {

    constructor(activity: Activity,
                publicGroupTable: PublicGroupTable,
                onJoinClicked: () -> Unit)
            : super(activity) {

        // The game type is looked up from the table's type id and level. A null result leaves the
        // image, title and settings at their layout defaults.
        bindGameDetails(GameTypeManager.getGameType(publicGroupTable.gameTypeId, publicGroupTable.tableLevel),
                publicGroupTable.getSettingsJson(),
                publicGroupTable.privateGroupName,
                onJoinClicked) { gamePlayerLayout -> gamePlayerLayout.setSeatedPlayers(publicGroupTable) }
    }

    constructor(activity: Activity,
                game: GameSession,
                onJoinClicked: () -> Unit)
            : super(activity) {

        // A session has no group name, so the empty string passed here hides the table name line.
        bindGameDetails(game.gameType, game.settings, "", onJoinClicked) {
            layout -> layout.populatePlayers(game.seatedPlayers, game.seatCount)
        }
    }

    /**
     * onBind lets each constructor fill the player layout in its own way. A table is passed whole,
     * while a session supplies its seated players and seat count.
     */
    private fun bindGameDetails(gameType: GameType?,
                                settings : JSONObject?,
                                name : String,
                                onJoinClicked: () -> Unit,
                                onBind : (GamePlayerLayout) -> Unit ) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_join_game, null)

        val gameImage = view.findViewById<SimpleDraweeView>(R.id.game_image)
        val gameTitle = view.findViewById<TextView>(R.id.game_title)
        val gameTableName = view.findViewById<TextView>(R.id.game_table_name)
        val playerLayout = view.findViewById<GamePlayerLayout>(R.id.game_players_container)
        val gameSettings = view.findViewById<TextView>(R.id.game_settings)
        val joinButton = view.findViewById<TextView>(R.id.join_button)
        val cancelButton = view.findViewById<TextView>(R.id.cancel_button)

        gameTitle.setTypeface(MainActivity.Fonts.instance.semiboldFont)
        gameTableName.setTypeface(MainActivity.Fonts.instance.regularFont)
        gameSettings.setTypeface(MainActivity.Fonts.instance.regularFont)
        joinButton.setTypeface(MainActivity.Fonts.instance.boldFont)
        cancelButton.setTypeface(MainActivity.Fonts.instance.boldFont)

        // Settings are described only when the game type is known. If settings is null, the
        // settings view keeps its layout text and stays visible. If the description is blank, the
        // view is hidden.
        if (gameType != null) {
            PlayerPictures.setDicePicture(gameImage, gameType)
            gameTitle.text = gameType.localeData.title
            settings?.let {
                val settingsText = Util.describeSettings(settings, gameType)
                if (settingsText.isBlank())
                    gameSettings.visibility = View.GONE
                else
                    gameSettings.text = settingsText
            }
        }

        // An empty name hides the row instead of showing a blank line.
        if (name.isNotEmpty()) {
            gameTableName.text = name
        } else {
            gameTableName.visibility = View.GONE
        }

        onBind(playerLayout)

        joinButton.setOnClickListener {
            // Dismissing first closes this dialog before the join action runs.
            dismiss()
            onJoinClicked()
        }
        cancelButton.setOnClickListener {
            dismiss()
        }

        // Set only after every child view has been bound.
        setView(view)
    }

}
