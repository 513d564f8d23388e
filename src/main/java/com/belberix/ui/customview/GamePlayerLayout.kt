package com.belberix.ui.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.addressee.Individual
import plato.lib.common.UUID
import unnamed.PlayerPictures
import unnamed.PublicGroupTable

/**
 * A LinearLayout that shows the players seated at a game table
 */
class GamePlayerLayout : LinearLayout {

    var maxAllowableChildren = 4
    var playerViewSize = resources.getDimensionPixelSize(R.dimen.game_player_child_size_default)

    companion object {}

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Styleable index 1 gives the maximum number of children (default 4), and index 0 gives the
     * view size (default from the dimension resource).
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.GamePlayerLayout, defStyleAttr, 0)
        maxAllowableChildren = attributes.getInteger(1, 4)
        playerViewSize = attributes.getDimensionPixelSize(0, playerViewSize)
        attributes.recycle()
    }

    private fun getPlayerContainer(): SimpleDraweeView {
        val view = SimpleDraweeView(context)
        view.minimumWidth = playerViewSize
        view.minimumHeight = playerViewSize
        view.maxWidth = playerViewSize
        view.maxHeight = playerViewSize
        return view
    }

    /**
     * Must run after addView, because the view has no LayoutParams until it is added, and the cast
     * needs the LinearLayout params assigned there.
     */
    private fun setPlayerContainerViewMargin(view: SimpleDraweeView) {
        val params = view.layoutParams as LayoutParams
        params.marginEnd = resources.getDimensionPixelSize(R.dimen.element_padding_tiny)
    }

    /**
     * The total number of views never exceeds maxAllowableChildren, and players take seats first.
     * E.g. with a maximum of 4, 3 players and 2 empty seats, it shows 3 pictures and 1 empty seat.
     * Extra players are dropped, and zero or negative emptySeats adds no empty seats.
     */
    fun populatePlayers(players: List<Individual>, emptySeats: Int) {
        // Clear all previous views
        removeAllViews()

        // Fill in the seated players first
        var playerViewIndex = 0

        for (player in players) {
            if (playerViewIndex >= maxAllowableChildren) break

            val playerView = getPlayerContainer()

            PlayerPictures.setAddresseePicture(playerView, player)
            addView(playerView)
            setPlayerContainerViewMargin(playerView)
            playerViewIndex++
        }

        // Fill the remaining spots with empty seats, up to the allowed number of children
        if (emptySeats > 0) {
            val seatCountAfterEmptySeats = playerViewIndex + emptySeats

            // Using while loop to add additional empty seats
            while (playerViewIndex < seatCountAfterEmptySeats && playerViewIndex < maxAllowableChildren) {
                val playerView = getPlayerContainer()
                playerView.setImageResource(R.drawable.plato_shape_circle_seat_empty_gray)
                addView(playerView)
                setPlayerContainerViewMargin(playerView)
                playerViewIndex++
            }
        }
    }

    /**
     * Each seated player becomes a new Individual with a fresh random UUID. Only name and
     * pictureToken are copied from the table's seat data.
     */
    fun setSeatedPlayers(publicGroupTable: PublicGroupTable) {
        val players = publicGroupTable.seatedPlayers.map {
            Individual(UUID.randomUUID())
                    .apply {
                        name = it.platoId
                        pictureToken = it.nickname
                    }
        }

        populatePlayers(players, publicGroupTable.maxPlayers)
    }
}
