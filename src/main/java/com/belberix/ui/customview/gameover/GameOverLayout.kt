/*
 * Shows a game-results overlay. inflateLayout must run first: it inflates the layout into this
 * view, caches the root and ad container, stores the dismiss callback and starts hidden. show then
 * sets the title, builds one player view per session player (reordered, with a VS label, in
 * two-player games), binds ratings or win counts, wires the buttons, loads a native ad once and
 * makes the view visible. Every dismiss path goes through hide, which runs the stored callback.
 * updateRatings can be called again later to rebind stats into the existing player views.
 */
package com.belberix.ui.customview.gameover

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.plato.android.R
import com.belberix.App
import com.belberix.ReportUserPoster
import com.belberix.addressee.Addressee
import com.belberix.ads.NativeAdsLoader
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.ui.full.MainActivity
import com.belberix.ui.recyclerview.nativeAd.NativeAdHolder
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util

import java.lang.ref.WeakReference

import unnamed.ExceptionUtils
import unnamed.GameOverPlayerView

class GameOverLayout : ConstraintLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Set by show before its own updateRatings call; until then updateRatings returns at once.
     * hide does not reset it.
     */
    private var shown = false
    /**
     * Runs on every hide, whether from a button, the close icon or a background click.
     */
    private var onDialogDismiss: () -> Unit = {}
    /**
     * Both are assigned in inflateLayout; calling show or updateRatings first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var root: ViewGroup
    private lateinit var adContainer: ViewGroup

    private fun dismissOnClick() {
        hide()
    }

    /**
     * Pairs stats with player views by position. The order must match the view order built by
     * setGameOverViews. Example: in a two-player game where App.me is players[0], the views are
     * [p1, VS, p0] and stats [s0, s1] are reversed to [s1, s0]. Child 0 gets s1, the VS label is
     * skipped and child 2 gets s0.
     */
    fun updateRatings(pSession: App.PSession) {
        if (!shown)
            return
        val items = pSession.stats
        if (items.isNullOrEmpty()) return
        val players = pSession.players
        if (players.isNullOrEmpty()) return
        val sortedItems = ArrayList<App.PSession.StatItem>(items.size)
        val ifNeeded = pSession.stats?.toList() ?: mutableListOf()
        sortedItems.addAll(ifNeeded)
        if (isTwoPlayerGame(pSession) && App.me == players[0]) sortedItems.reverse()
        // A count mismatch would misalign indices, so nothing is bound.
        if (sortedItems.size != players.size) return
        val isPoolJoinable = Util.isPoolJoinable(pSession)
        // False whenever the pool is joinable, so the two branches below never both apply.
        val isPoolMissing = !Util.isPoolJoinable(pSession) && Util.isPoolMissing(pSession)
        val playersContainer = root.findViewById<LinearLayout>(R.id.plato_container_players)
        val count = playersContainer.childCount
        var playerIndex = 0
        for (i in 0 until count) {
            val view = playersContainer.getChildAt(i)
            // the "VS" label sits between the two players
            if (i == 1 && view is TextView)
                continue
            if (view is GameOverPlayerView) {
                val item = sortedItems[playerIndex]
                // Int.MIN_VALUE and -1 mark values the session has not filled in yet; all three
                // must be set.
                val isRatingSet = item.new_elo != Int.MIN_VALUE && item.elo_delta != Int.MIN_VALUE && item.new_rank != -1
                // If neither branch applies, the view keeps whatever it showed before.
                if (isPoolJoinable && isRatingSet) {
                    view.bindRating(item.new_elo, item.elo_delta, item.new_rank)
                } else if (isPoolMissing) {
                    view.bindWins(item.won)
                }
                ++playerIndex
            } else {
                // Any other child stops the loop, so later players are left unbound.
                ExceptionUtils.reportError("Attempt to update rating in GameOverDialog but container contains not a GameOverLayoutItem view")
                return
            }
        }

    }

    fun show(
        mainActivityWeakReference: WeakReference<MainActivity>,
        pSession: App.PSession,
        addressee: Addressee,
        onBackButtonClickListener: () -> Unit,
        onRematchClickListener: (() -> Unit)?,
        getReportParams: (String?) -> ReportUserPoster.Params
    ) {

        val plato_game_over_title = root.findViewById<TextView>(R.id.plato_game_over_title)
        plato_game_over_title.text = pSession.text
        plato_game_over_title.typeface = MainActivity.Fonts.instance.regularFont

        val close_view = root.findViewById<ImageView>(R.id.close_view)
        close_view.setColorFilter(MainActivity.Palette.instance.darkTextColor)
        close_view.setOnClickListener { dismissOnClick() }

        // Must run before updateRatings, which reads the player views this creates.
        setGameOverViews(
            mainActivityWeakReference,
            pSession, addressee, getReportParams
        )

        shown = true

        updateRatings(pSession)

        setButtonListeners(onBackButtonClickListener, onRematchClickListener)

        // The holder is added once and kept across later shows, so the ad is requested only on the
        // first show.
        if (adContainer.childCount == 0) {
            val holder = NativeAdHolder(adContainer)
            adContainer.addView(holder.itemView)
            // The callback binds whatever ad the loader returns into the holder created above.
            NativeAdsLoader.loadNativeAd(adContainer.context, R.string.mopub_native_unit_game_over) {
                holder.bindAd(it, NativeAdHolder.STYLE.SMALL)
            }
        }

        visibility = VISIBLE

    }

    fun hide() {
        visibility = GONE
        onDialogDismiss()
    }

    /**
     * Use to remove callback after calling [hide]
     * If called before, listener will not be called
     * */
    fun clearDismissListener() {
        onDialogDismiss = {}
    }

    /**
     * Each call replaces the previous listeners. A null rematch callback hides the button
     * entirely.
     */
    private fun setButtonListeners(
        onBackClick: () -> Unit,
        onRematchClick: (() -> Unit)?
    ) {

        val back = root.findViewById<TextView>(R.id.plato_container_game_over_button_back)
        back.typeface = MainActivity.Fonts.instance.boldFont
        // The overlay is hidden, and the dismiss callback run, before the caller's action.
        back.setOnClickListener {
            dismissOnClick()
            onBackClick()
        }

        val rematch = root.findViewById<TextView>(R.id.plato_container_game_over_button_rematch)
        rematch.typeface = MainActivity.Fonts.instance.boldFont
        if (onRematchClick == null) rematch.visibility = GONE
        else {
            rematch.visibility = VISIBLE
            rematch.setOnClickListener {
                dismissOnClick()
                onRematchClick()
            }
        }

    }


    private fun setGameOverViews(
        mainActivityWeakReference: WeakReference<MainActivity>,
        pSession: App.PSession,
        addressee: Addressee,
        getReportParams: (String?) -> ReportUserPoster.Params
    ) {
        // With no player list the container is left as it was.
        val players = pSession.players ?: return

        val playersContainer = root.findViewById<LinearLayout>(R.id.plato_container_players)
        // Clears views from a previous show so players are not added twice.
        playersContainer.removeAllViews()
        players.forEach { player ->
            val layoutItem = GameOverPlayerView.create(context)

            layoutItem.setAvatar(player)
            val params = ProfileCardDialog.DialogValues(
                player, pSession, false, addressee,
                { getReportParams(player.safeName) }
            )

            layoutItem.setOnAvatarClickListener {
                // Clicks are ignored once the activity has been collected.
                mainActivityWeakReference.get()?.let {
                    PopupUtils.showProfileCard(it, params)
                }
            }

            if (player != null && pSession.isWinner(player))
                layoutItem.setAvatarContainerBackground()

            playersContainer.addView(layoutItem)
        }


        // The VS label is inserted after reordering so it always lands between the two player
        // views.
        if (isTwoPlayerGame(pSession)) {
            if (App.me == players[0]) {
                val player0Layout = playersContainer.getChildAt(0)
                playersContainer.removeView(player0Layout)
                playersContainer.addView(player0Layout, 1)
            }
            val vsTextView = TextView(context).apply {
                setText(R.string.player_versus_abbreviation)
                setTextColor(MainActivity.Palette.instance.darkTextColor)
                gravity = Gravity.BOTTOM
                typeface = MainActivity.Fonts.instance.boldFont
                setPadding(
                    0,
                    resources.getDimensionPixelSize(R.dimen.game_over_dialog_VS_padding_top),
                    0,
                    0
                )
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.game_over_dialog_VS_text_size)
                )
            }
            playersContainer.addView(
                vsTextView,
                1
            )
        }
    }

    private fun isTwoPlayerGame(pSession: App.PSession): Boolean {
        val players = pSession.players
        return players != null && players.size == 2
    }

    fun inflateLayout(onDialogDismiss: () -> Unit) {
        // With attachToRoot true, inflate returns this view itself, so root is this layout holding
        // the inflated children.
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_game_over, this, true)
        root = inflate as ViewGroup
        adContainer = root.findViewById(R.id.game_over_native_ad_container)
        this.onDialogDismiss = onDialogDismiss
        // A tap on the overlay background dismisses it like the close icon.
        setOnClickListener {
            dismissOnClick()
        }
        visibility = GONE
    }

    companion object

}
