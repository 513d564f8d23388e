/*
 * Binds a chat row that shows the end of a game: a darkened game image, a row of player cards, and
 * review and rematch buttons. bind takes the players from the message's session and clears the row
 * through setPlayerGravity. It then builds either a two-player layout (left card, "vs" label,
 * right card) or one card per player in array order when there are three or more. Each card gets a
 * picture that opens a profile card carrying report parameters, a green circle for a winner, and
 * rating or wins text chosen by the pool checks. Both layouts finish with updateImageHeight.
 */
package com.belberix.ui.recyclerview.message

import android.graphics.Color
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.ReportUserPoster
import com.belberix.addressee.Individual
import com.belberix.messages.Message
import com.belberix.network.NetworkUtils
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util

import plato.lib.common.UUID

import unnamed.GameMessage
import unnamed.GameOverPlayerHolder
import unnamed.MessageViewHolder
import unnamed.PlayerPictures
import unnamed.ChatTextMessage
import unnamed.UiUtils

class GameOverHolder(itemView: View) : MessageViewHolder(itemView) {

    private val gameOverContainer: ConstraintLayout = itemView.findViewById(R.id.message_game_over_container)
    val gameImageView: SimpleDraweeView = itemView.findViewById(R.id.message_game_over_game_image)
    val resultView: TextView = itemView.findViewById(R.id.message_game_over_title)
    private val playerContainer: LinearLayout = itemView.findViewById(R.id.message_game_over_player_container)
    val openButton: TextView = itemView.findViewById(R.id.message_game_over_review)
    val rematchButton: TextView = itemView.findViewById(R.id.message_game_over_rematch)

    init {
        resultView.typeface = MainActivity.Fonts.regularFont
        openButton.typeface = MainActivity.Fonts.boldFont
        rematchButton.typeface = MainActivity.Fonts.boldFont

        // MULTIPLY scales each colour channel by 123/255, so the image is drawn at about 48% of
        // its brightness.
        gameImageView.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY)
    }

    /**
     * Returns a new view on each call, so it can be added to the row once per bind without already
     * having a parent.
     */
    fun createVersusView(): TextView {
        val vsView = TextView(itemView!!.context)
        vsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        val horizontalPadding = itemView!!.resources.getDimensionPixelSize(R.dimen.conversation_holder_vs_divider_horizontal_padding)
        vsView.setPadding(horizontalPadding, itemView!!.resources.getDimensionPixelSize(R.dimen.conversation_holder_vs_divider_padding_top), horizontalPadding, 0)
        vsView.text = itemView!!.resources.getText(R.string.player_versus_abbreviation)
        vsView.typeface = MainActivity.Fonts.boldFont
        vsView.setTextColor(Color.WHITE)
        return vsView
    }

    /**
     * The height is written into the existing params object without calling setLayoutParams. It is
     * applied on the next layout pass, which the player views just added already request. Before
     * the container's first layout its height is 0.
     */
    fun updateImageHeight() {
        val layoutParams = gameImageView.layoutParams
        val newHeight = gameOverContainer.height
        layoutParams.height = newHeight
    }

    /**
     * If the session or its players are null, the method returns before anything is touched, and
     * the row keeps the views from the previous bind.
     */
    fun bind(mainActivity: MainActivity, gameMessage: GameMessage, textMessages: List<ChatTextMessage>, pSessionIds: List<UUID>) {
        val pSession = gameMessage.session ?: return
        val addressees = pSession.players ?: return

        val numPlayers = addressees.size

        setPlayerGravity(numPlayers)
        val isRoom = gameMessage.roomId != null

        // Zero, one and two players all take the two-player path. Missing slots become null
        // individuals there.
        if (numPlayers < 3) {
            setGameOverTwoPlayers(mainActivity, addressees, pSession, isRoom, textMessages, pSessionIds)
        } else {
            setGameOverThreeOrMorePlayers(mainActivity, addressees, pSession, gameMessage, isRoom, textMessages, pSessionIds)
        }
    }

    fun setRematchVisible(visible: Boolean) {
        rematchButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Fewer than five cards are centred; five or more start at the leading edge. For example, 4
     * players are centred and 5 are not.
     */
    fun setPlayerGravity(numPlayers: Int) {
        val layoutParams = playerContainer.layoutParams as FrameLayout.LayoutParams
        layoutParams.gravity = if (numPlayers < 5) Gravity.CENTER else Gravity.START
        playerContainer.layoutParams = layoutParams

        // Removes the cards added by a previous bind, so binding again does not stack them.
        playerContainer.removeAllViews()
    }

    fun setGameOverTwoPlayers(mainActivity: MainActivity, addressees: Array<Individual?>, pSession: App.PSession, forRoom: Boolean, textMessages: List<ChatTextMessage>, pSessionIds: List<UUID>) {

        val finishOrder = pSession.finishOrder
        // number of entries in the first finishing place, -1 without a finish order
        val firstPlaceCount = if (finishOrder != null && finishOrder.isNotEmpty()) finishOrder[0].size else -1
        // Stats are used only when there are exactly two entries, one per side. Any other count
        // turns them to null, which later skips both the rating and the wins display.
        var playersToLeftRight: Array<App.PSession.StatItem>? = pSession.stats
        if (playersToLeftRight != null && playersToLeftRight.size != 2) {
            playersToLeftRight = null
        }

        // flip the order
        if (addressees.size > 1 && App.me == addressees[0]) {
            // save and modify addressee order (switch order)
            val temp = addressees[1]
            addressees[1] = addressees[0]
            addressees[0] = temp

            // keep the finish order and stats on the side of their player
            if (firstPlaceCount == 1 && finishOrder != null) {
                // With a single winner, this entry holds the winner's side index. For example, a
                // winning user at 0 moves to the right, so 0 becomes 1. Any value other than 1
                // becomes 1.
                finishOrder[0][0] = if (finishOrder[0][0] == 1) 0 else 1
            }
            playersToLeftRight?.reverse()
        }

        // Inflating with a null parent means the layout_* attributes on the card's root are not
        // applied; the container supplies default params in addView.
        val leftLayout = LayoutInflater.from(mainActivity).inflate(R.layout.item_message_game_over_player, null)
        val leftHolder = GameOverPlayerHolder(leftLayout)
        leftHolder.alignLeft()

        val vsView = createVersusView()

        val rightLayout = LayoutInflater.from(mainActivity).inflate(R.layout.item_message_game_over_player, null)
        val rightHolder = GameOverPlayerHolder(rightLayout)
        rightHolder.alignRight()


        // got left player
        // got vs view
        // got right player
        playerContainer.addView(leftHolder.rootView())
        playerContainer.addView(vsView)
        playerContainer.addView(rightHolder.rootView())


        // Index checks keep a short array from throwing. With a single player, the right side is
        // bound with null.
        val startIndividual = if (addressees.isNotEmpty()) addressees[0] else null
        val endIndividual = if (addressees.size > 1) addressees[1] else null

        PlayerPictures.setAddresseePicture(leftHolder.pictureView(), startIndividual)
        PlayerPictures.setAddresseePicture(rightHolder.pictureView(), endIndividual)
        // The trailing block builds the report parameters from the chat's text messages and
        // session ids. It uses an empty name when the player is null.
        val startIndividualParams = ProfileCardDialog.DialogValues(startIndividual,
            null,
            forRoom,
            null) {
            val params = ReportUserPoster.Params()
            params.from = if (forRoom) ReportUserPoster.From.ROOMS_CHAT else ReportUserPoster.From.ONE_TO_ONE_CHAT
            params.setMessages(textMessages)
            params.reportedName = startIndividual?.safeName ?: ""
            params.sessionIds = pSessionIds
            params
        }
        leftHolder.pictureView().setOnClickListener {
            PopupUtils.showProfileCard(mainActivity, startIndividualParams)
        }
        // Same as the left side, except the reported name comes from the right-hand player.
        val endIndividualParams = ProfileCardDialog.DialogValues(endIndividual,
        null,
        forRoom,
        null) {
            val params = ReportUserPoster.Params()
            params.from = if (forRoom) ReportUserPoster.From.ROOMS_CHAT else ReportUserPoster.From.ONE_TO_ONE_CHAT
            params.setMessages(textMessages)
            params.reportedName = endIndividual?.safeName ?: ""
            params.sessionIds = pSessionIds
            params
        }
        rightHolder.pictureView().setOnClickListener {
            PopupUtils.showProfileCard(mainActivity, endIndividualParams)
        }

        // This branch covers both -1 (no finish order) and 0 (empty first place). Otherwise only
        // the first entry of first place is read, so even with a shared first place only one side
        // turns green.
        if (firstPlaceCount < 1) {
            // no winner
            leftHolder.backgroundView().background = null
            rightHolder.backgroundView().background = null
            leftHolder.playerStats.setTextColor(Color.WHITE)
            rightHolder.playerStats.setTextColor(Color.WHITE)
        } else if (finishOrder != null && finishOrder[0][0] == 1) {
            // right winner
            leftHolder.backgroundView().background = null
            rightHolder.backgroundView().setBackgroundResource(R.drawable.plato_shape_circle_bg_green)
            leftHolder.playerStats.setTextColor(Color.WHITE)
            rightHolder.playerStats.setTextColor(MainActivity.Palette.lighterGreenColor)
        } else {
            // left winner
            leftHolder.backgroundView().setBackgroundResource(R.drawable.plato_shape_circle_bg_green)
            rightHolder.backgroundView().background = null
            leftHolder.playerStats.setTextColor(MainActivity.Palette.lighterGreenColor)
            rightHolder.playerStats.setTextColor(Color.WHITE)
        }

        // Needs both a finish order and exactly two stats entries. Without them, the cards keep
        // the stats text from their layout.
        if (finishOrder != null && playersToLeftRight != null) {
            if (Util.isPoolJoinable(pSession)) {

                // Ratings are shown only with a second player. If any of the four values is
                // Int.MIN_VALUE, both rating layouts stay hidden.
                if (endIndividual != null) {
                    val leftE = playersToLeftRight[0].new_elo
                    val rightE = playersToLeftRight[1].new_elo
                    val leftDeltaE = playersToLeftRight[0].elo_delta
                    val rightDeltaE = playersToLeftRight[1].elo_delta
                    if (leftE != Int.MIN_VALUE && rightE != Int.MIN_VALUE && leftDeltaE != Int.MIN_VALUE && rightDeltaE != Int.MIN_VALUE) {
                        leftHolder.showEloLayout()
                        rightHolder.showEloLayout()
                        Util.updateRatingViews(leftHolder.playerStats,
                            leftHolder.deltaView(),
                            rightHolder.playerStats,
                            rightHolder.deltaView(),
                            leftE,
                            leftDeltaE,
                            rightE,
                            rightDeltaE,
                            itemView!!.context)
                    }
                }
            } else if (Util.isPoolMissing(pSession)) {
                // getQuantityString picks the plural form from the count and also formats that
                // count into the text. For example, 1 gives the singular form.
                val leftWins = playersToLeftRight[0].won
                val rightWins = playersToLeftRight[1].won

                leftHolder.showWinsLayout()
                rightHolder.showWinsLayout()

                val res = itemView!!.context.resources
                leftHolder.playerStats.text = res.getQuantityString(R.plurals.plato_wins,
                    leftWins,
                    leftWins)
                rightHolder.playerStats.text = res.getQuantityString(R.plurals.plato_wins,
                    rightWins,
                    rightWins)
            }
        }

        updateImageHeight()
    }

    /**
     * Each card's position in players matches its index in pSession.stats. hasElo makes sure the
     * two sizes are equal before stats are indexed.
     */
    fun setGameOverThreeOrMorePlayers(mainActivity: MainActivity, players: Array<Individual?>, pSession: App.PSession, message: Message, forRoom: Boolean, textMessages: List<ChatTextMessage>, pSessionIds: List<UUID>) {

        val realFinishOrder: Array<IntArray>? = pSession.finishOrder
        val didFinish = (realFinishOrder != null && realFinishOrder.isNotEmpty())
        val hasStats = message.type === Message.Type.STATS_UPDATE && pSession.stats != null
        // pool and odds split joinable sessions by whether the game type has a pool. Ratings are
        // shown only for pool, while odds, like a missing pool, leads to wins.
        val pool = Util.isPoolJoinable(pSession) && !pSession.gameType.hasPool()
        val odds = Util.isPoolJoinable(pSession) && pSession.gameType.hasPool()
        // Ratings need a STATS_UPDATE message, stats for every player, and the pool case. They are
        // checked before wins, so a card never shows both.
        val hasElo: Boolean = hasStats &&
                pSession.stats!!.size == players.size &&
                pool
        val hasWins: Boolean = hasStats && (Util.isPoolMissing(pSession) || odds)

        val addresseeCount = players.size

        for (i in 0 until addresseeCount) {
            val addressee = players[i]
            val view = LayoutInflater.from(mainActivity).inflate(R.layout.item_message_game_over_player, null)
            val playerHolder = GameOverPlayerHolder(view)

            PlayerPictures.setAddresseePicture(playerHolder.pictureView(), players[i])
            val params = ProfileCardDialog.DialogValues(addressee,
                null,
                forRoom,
                null) {
                // Reads the player again when the block runs and uses PRIVATE_GROUP_CHAT outside
                // rooms, unlike ONE_TO_ONE_CHAT in the two-player layout.
                val addressee1 = players[i]
                val params = ReportUserPoster.Params()
                params.from = if (forRoom) ReportUserPoster.From.ROOMS_CHAT else ReportUserPoster.From.PRIVATE_GROUP_CHAT
                params.setMessages(textMessages)
                params.reportedName = addressee1?.safeName ?: ""
                params.sessionIds = pSessionIds
                params
            }
            playerHolder.pictureView().setOnClickListener {
                PopupUtils.showProfileCard(mainActivity, params)
            }


            var wonGame = false
            // Without a finish order or with an empty first place, no card is highlighted.
            // Otherwise isWinner decides for each player, so several cards can be green.
            if (!didFinish || realFinishOrder!![0].size < 1) {
                playerHolder.backgroundView().background = null
            } else {
                if (addressee != null && pSession.isWinner(addressee)) {
                    playerHolder.backgroundView().setBackgroundResource(R.drawable.plato_shape_circle_bg_green)
                    wonGame = true
                } else {
                    playerHolder.backgroundView().background = null
                }
            }

            if (hasElo) {
                playerHolder.showEloLayout()
                // Int.MIN_VALUE means no rating, and the badge then keeps its inflated text and
                // tint. Otherwise the badge background is tinted with the colour Util picks for
                // that rating.
                if (pSession.stats!![i].new_elo != Int.MIN_VALUE) {
                    playerHolder.playerStats.text = pSession.stats!![i].new_elo.toString()
                    val background = playerHolder.playerStats.background
                    UiUtils.tintDrawable(background, Util.getRatingBadgeColor(pSession.stats!![i].new_elo))
                }
            } else if (hasWins && addressee != null) {
                playerHolder.showWinsLayout()

                // The request is asynchronous: the wins text is set only when onStats arrives, and
                // on error the text stays as inflated. Only the wins count of the result is used.
                NetworkUtils.fetchUserGameStats(addressee, pSession, null, object : NetworkUtils.UserGameStatsListener {
                    override fun onStats(players: Int, wins: Int, losses: Int, rank: Int, score: Int, rankName: String?) {
                        val res = itemView!!.context.resources
                        playerHolder.playerStats.text = res.getQuantityString(R.plurals.plato_wins, wins, wins)
                    }

                    override fun onError(s: String?) {

                    }
                })
                // The winner's green text colour is set right away, before the fetched count
                // arrives.
                if (wonGame) {
                    playerHolder.playerStats.setTextColor(MainActivity.Palette.lighterGreenColor)
                }
            }

            // Hidden for every card here, because this layout never shows rating changes.
            playerHolder.deltaView().visibility = View.GONE

            // Cards are appended in players order, and the gravity chosen earlier decides how the
            // row is aligned.
            playerContainer.addView(playerHolder.rootView())
        }

        updateImageHeight()
    }
}
