/*
 * Builds and fills a profile-card dialog for one user: a header with name, picture, banner,
 * effects and bio, then game stats and rank, then a list of actions. The constructor runs its
 * setup helpers and only then hands rootView to the dialog. The network, supplemental-profile and
 * strict-friend callbacks fill rootView later. Stats come from a user-game-stats request whose
 * listener either shows rating and rank directly or, for session types with boards or after an
 * error, asks for a leaderboard custom score. Option clicks dismiss the dialog and send a friend
 * request, open a report dialog or unblock the user.
 */
package com.belberix.ui.customview.dialog

import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.belberix.App
import com.belberix.ReportUserPoster
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.addressee.supplemental.SupplementalProfileManager
import com.belberix.enemies.BlockedUserUtils
import com.belberix.friends.FriendUtils
import com.belberix.iap.UserEffectsCollection
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.ui.adapter.ProfileCardOptionAdapter
import com.belberix.ui.adapter.ProfileCardOptionAdapter.Options
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.ConversationFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PublicGroupFragment
import com.belberix.userranking.LeaderBoardManager
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util
import com.plato.android.R
import plato.lib.common.UUID
import unnamed.BaseDialog
import unnamed.ItemMessage
import unnamed.LeaderBoardData
import unnamed.LogDispatcher
import unnamed.PlayerPictures
import unnamed.PoolRepository
import unnamed.RankingEntry
import unnamed.ReportUserDialog
import unnamed.StringUtils
import unnamed.UiUtils

/**
 * Every helper reads the shared values bundle instead of taking parameters, so the dialog's
 * behaviour depends only on what is passed in here.
 */
class ProfileCardDialog(activity: MainActivity, private val values: DialogValues) : BaseDialog(activity)
{

    /**
     * individual and pSession may be null, and stats are requested only when both are set.
     * callback is invoked only when the full-profile or block-and-report action is clicked, and a
     * null result makes that action do nothing beyond dismissing.
     */
    class DialogValues(val individual: Individual?, val pSession: App.PSession?, val friend : Boolean, val addressee: Addressee?, val callback : () -> ReportUserPoster.Params?)

    /**
     * Inflated without a parent and given to the dialog by setView at the end of init; every view
     * lookup in this class goes through it.
     */
    val rootView: View = activity.layoutInflater.inflate(R.layout.dialog_profile_card, null)
    private val profilePicture: SimpleDraweeView = rootView.findViewById(R.id.profile_picture)

    /**
     * The header and full-profile button are bound at once, while stats and possibly the options
     * list finish in callbacks; setView comes last so the dialog gets the already-bound tree.
     */
    init {
        bindProfileHeader()
        fetchGameStats()
        setupFullProfileButton()
        checkFriendStatus()
        setView(rootView)
    }

    private fun fetchGameStats()
    {
        // With either value missing, no stats, rating, rank or custom score view is ever touched
        // by this class.
        if (values.pSession != null && values.individual != null) {
            NetworkUtils.instance.fetchUserGameStats(values.individual, values.pSession, values.pSession.mm_pool_id, createGameStatsListener())
        }
    }

    private fun createGameStatsListener() = object: NetworkUtils.UserGameStatsListener {

        override fun onStats(losses: Int, wins: Int, draws: Int, rating: Int, newRank: Int, poolId: String?)
        {
            // The reply can arrive after the activity starts finishing, so views are left alone
            // then; pSession is rechecked so it can be used as non-null below.
            if (activity.isFinishing || values.pSession == null) { return }

            // A var because a pool title can replace it before setRank.
            var gameName = values.pSession.type.localeData.title

            setGameTitle(gameName)
            showWins(wins)

            // Session types with boards show the leaderboard custom score instead of the rating
            // pill, and setRank is then called from that listener with the board's title.
            if (values.pSession.type.hasBoards()) {
                fetchLeaderboard()
            } else {
                setEloPill(rating)

                // -1 maps to the localized unranked text; any other value is shown as is, so 42
                // becomes "42".
                val ranking = when (newRank) {
                    -1 ->   activity.getString(R.string.plato_unranked)
                    else -> newRank.toString()
                }

                // The name is replaced only when the repository knows the pool and the pool has a
                // title; otherwise the session type's title stays.
                poolId?.let {  // The pool title, when there is one, replaces the game name.
                    val pool = PoolRepository.getPool(it)
                    if (pool != null && pool?.title != null)
                        gameName = pool.title!!
                }

                setRank(gameName, ranking)
            }

        }

        override fun onError(errorMessage: String?)
        {
            // A failed stats call still asks for the custom score; fetchLeaderboard does nothing
            // when the session type has no leaderboards.
            logError("Error fetching userGameStats when building profileCard, " + errorMessage)
            fetchLeaderboard() //Still querying custom score
        }
    }

    private fun showWins(numberOfWins: Int)
    {
        val winsView = rootView.findViewById<TextView>(R.id.wins_text_view)
        // The count picks the plural form and is also the format argument, so 1 and 5 can get
        // different wording.
        val text = activity.resources.getQuantityString(R.plurals.profile_card_statInfo_wins, numberOfWins, numberOfWins)
        winsView.text = text
        winsView.typeface = MainActivity.Fonts.instance.boldFont
        winsView.visibility = View.VISIBLE
    }

    private fun checkFriendStatus()
    {
        // A null individual, the current user (matched by name) or the bot gets only the CLOSE
        // option.
        if (values.individual != null && values.individual.name != App.me.name && values.individual != App.platoBot) {
            // In friend mode the strict-friend check is asynchronous, so the options list is built
            // only when its callback fires; otherwise the local friend check answers at once.
            if (values.friend) {
                FriendUtils.instance.isPublicUserStrictFriend(values.individual, { strictFriend ->
                    setupOptions(!strictFriend)
                })
            } else {
                setupOptions(!FriendUtils.instance.isFriend(values.individual))
            }
        } else {
            setupOptions(false, true)
        }
    }

    private fun isBlocked(): Boolean
    {
        // The same exclusions as the friend check, compared by equality here, plus a null name,
        // give false without opening Realm; otherwise a Realm is opened and closed by use for this
        // one lookup.
        return if (values.individual != null && values.individual != App.me && values.individual != App.platoBot && values.individual.name != null)
            RealmData.openRealm().use { realm ->
                BlockedUserUtils.isBlocked(realm, values.individual.name!!)
            }
        else
            false
    }

    private fun bindProfileHeader()
    {
        val profileName = Util.getAddresseeName(values.individual, activity)

        val profileUsernameTextView = rootView.findViewById<TextView>(R.id.profile_username_text_view)
        PlayerPictures.setAddresseePicture(profilePicture, values.individual)
        profileUsernameTextView.text = profileName
        profileUsernameTextView.typeface = MainActivity.Fonts.instance.semiboldFont
        // Clears any click listener on the name view.
        profileUsernameTextView.setOnClickListener(null)

        // Bio text
        val profileBioTextView = rootView.findViewById<TextView>(R.id.bio_bubble_text_view)
        profileBioTextView.typeface = MainActivity.Fonts.instance.regularFont
        profileBioTextView.ellipsize = TextUtils.TruncateAt.END
        // The bio is cut to two lines, ending in an ellipsis.
        profileBioTextView.maxLines = 2

        // The user's display style is applied first and its message colour set afterwards, so that
        // colour is the one the bio ends up with.
        val style = UserEffectsCollection.getDisplayStyle(values.individual)
        style.applyTo(profileBioTextView)
        profileBioTextView.setTextColor(style.messageColor)

        // Text effects
        val individual = values.individual

        if (individual != null) {
            val effectsLayout = rootView.findViewById<UserEffectsLayout>(R.id.user_effects_layout)
            effectsLayout.setCollection(individual.effects)

            val bannerView = rootView.findViewById<SimpleDraweeView>(R.id.profile_banner)
            PlayerPictures.setIndividualBanner(bannerView, individual)

            // The supplemental profile loads asynchronously; a null profile or a blank bio hides
            // the bubble, otherwise the bio is shown.
            SupplementalProfileManager.loadProfile(individual.id) { profile ->
                val bio = profile?.bio ?: ""

                if (StringUtils.isBlank(bio)) {
                    profileBioTextView.visibility = View.GONE
                } else {
                    profileBioTextView.visibility = View.VISIBLE
                    profileBioTextView.text = bio
                }
            }
        }
    }

    private fun setupFullProfileButton()
    {
        // The button is revealed only outside friend mode; in friend mode neither it nor the
        // picture gets a click listener here.
        if (values.individual != null && !values.friend) {
            val fullProfileButton = rootView.findViewById<Button>(R.id.plato_profile_card_full_profile_button)
            fullProfileButton.visibility = View.VISIBLE
            // One listener serves both the button and the picture. It dismisses first and then
            // evaluates the callback, so a null callback just closes the dialog.
            val viewFullProfileListener = View.OnClickListener { _ ->
                this.dismiss()
                val callback = values.callback()

                if(callback != null)
                    (activity as MainActivity).openPublicProfileDetail(values.individual, values.pSession, values.addressee, callback, true)
            }
            fullProfileButton.setOnClickListener(viewFullProfileListener)
            profilePicture.setOnClickListener(viewFullProfileListener)
        }
    }

    private fun setEloPill(rating: Int)
    {
        val eloPillView = rootView.findViewById<TextView>(R.id.elo_pill)

        eloPillView.typeface = MainActivity.Fonts.instance.boldFont
        // Integer.MIN_VALUE is shown as 1200 with the 1200 badge colour; any other rating, such as
        // 1500, is shown and tinted as itself.
        if (rating == Integer.MIN_VALUE) {
            UiUtils.tintDrawable(eloPillView.background, Util.getRatingBadgeColor(1200))
            eloPillView.text = 1200.toString()
        } else {
            UiUtils.tintDrawable(eloPillView.background, Util.getRatingBadgeColor(rating))
            eloPillView.text = rating.toString()
        }

        eloPillView.visibility = View.VISIBLE
    }

    private fun setGameTitle(gameTitle: String)
    {
        val gameStatsTitleView = rootView.findViewById<TextView>(R.id.game_stats_title)
        // The game title is the argument of a localized format string.
        val titleText = activity.getString(R.string.profile_card_stats_title, gameTitle)
        gameStatsTitleView.text = titleText
        gameStatsTitleView.typeface = MainActivity.Fonts.instance.boldFont
        gameStatsTitleView.visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.game_stats_title_background).visibility = View.VISIBLE
    }

    private fun setupOptions(canAddFriend: Boolean, hideOptions: Boolean = false)
    {
        // Inside the conversation or public group screens the keyboard is hidden and any popup
        // dismissed before options are built; both branches do the same thing.
        when {
            (activity as MainActivity).currentFragmentTag == ConversationFragment.TAG -> {
                Util.hideKeyboard(rootView)
                PopupUtils.instance.dismissPopupWindow()
            }

            (activity as MainActivity).currentFragmentTag == PublicGroupFragment.TAG -> {
                Util.hideKeyboard(rootView)
                PopupUtils.instance.dismissPopupWindow()
            }
        }

        val optionsRecycler = rootView.findViewById<RecyclerView>(R.id.plato_profile_card_options_recycler)
        // Vertical scrolling is turned off in the layout manager, so the list is not scrolled by
        // the user.
        optionsRecycler.layoutManager = object: LinearLayoutManager(activity)
        {
            override fun canScrollVertically(): Boolean
            {
                return false
            }
        }

        optionsRecycler.setHasFixedSize(true)
        val data: MutableList<Options> = ArrayList()

        // The list order is fixed. ADD_FRIEND comes first when allowed, then UNBLOCK or
        // BLOCK_AND_REPORT by the Realm block state, then CLOSE, which always comes last. An
        // unblocked non-friend gets ADD_FRIEND, BLOCK_AND_REPORT, CLOSE, and hideOptions leaves
        // only CLOSE.
        if (!hideOptions) {
            if (canAddFriend) {
                data.add(Options.ADD_FRIEND)
            }
            if (isBlocked())
            {
                data.add(Options.UNBLOCK)
            }
            else
            {
                data.add(Options.BLOCK_AND_REPORT)
            }
        }

        data.add(Options.CLOSE)
        // The adapter reports clicks through onOptionClicked.
        val optionsAdapter = ProfileCardOptionAdapter(data, ::onOptionClicked)
        optionsRecycler.adapter = optionsAdapter
    }

    private fun fetchLeaderboard()
    {

        if (values.pSession != null && values.individual != null) {
            val gameType = values.pSession.type
            // Only the first leaderboard of the session type is queried, with a new random UUID
            // per request and just this individual's id; with no leaderboards nothing is sent.
            gameType.uiData.leaderboards.firstOrNull()?.let { leaderBoardData ->

                NetworkUtils.instance.sendGameUpdate(gameType.id, 1, UUID.randomUUID(), leaderBoardData.id, listOf(values.individual.id), 0, createCustomScoreListener(gameType.id, leaderBoardData))

            }
        }

    }

    private fun onOptionClicked(item: Options)
    {
        when(item)
        {
            Options.ADD_FRIEND ->
            {
                // The dialog closes before the request. Success and error toasts appear only in
                // friend mode, and on error the friend-list version is also reset.
                dismiss()

                val userName = Util.getAddresseeName(values.individual, activity)

                NetworkUtils.instance.updateProfileId(userName, {
                    if (values.friend) {
                        App.showToastRes(R.string.Friend_invitation_sent)
                    }
                }, { errorMessage ->
                    if (values.friend) {
                        // Any server message is added after ". ", giving the localized error
                        // followed by ". timeout" for a message of "timeout".
                        val message = activity.getString(R.string.plato_friend_request_error) + if (errorMessage == null) "" else ". " + errorMessage
                        App.showToastText(message)
                        FriendUtils.instance.resetFriendListVersion()
                    }
                })
            }

            Options.BLOCK_AND_REPORT ->
            {
                // The callback is evaluated after dismissing. The report dialog opens only if the
                // activity is still alive, the individual is set and the callback returned
                // non-null; friend mode passes an extra true.
                dismiss()
                val callback = values.callback()
                if (!activity.isFinishing && values.individual != null && callback != null) {
                    if (values.friend) {
                        ReportUserDialog(activity, values.individual, callback, true).show()
                    } else {
                        ReportUserDialog(activity, values.individual, callback).show()
                    }
                }
            }

            Options.UNBLOCK ->
            {
                // The unblock is handed to PopupUtils and the dialog closes either way.
                if(values.individual != null)
                    PopupUtils.instance.setUnblockUser(activity, values.individual)

                dismiss()
            }

            Options.CLOSE -> dismiss()
        }
    }

    private fun createCustomScoreListener(boardId: String, board: LeaderBoardData): LeaderBoardManager.RankingCallback
    {
        return object:
            LeaderBoardManager.RankingCallback
        {
            override fun onRankings(customRankings: ItemMessage)
            {
                // Same guard as the stats listener, since this reply can also arrive late.
                if (activity.isFinishing || values.pSession == null) {
                    return
                }

                val boards = customRankings.gameState.games

                // An empty board list or an empty entry list is logged and dropped, and the custom
                // score container is then never made visible.
                if(boards.isEmpty())
                {
                    logError("ProfileCardDialog.asCustomUserRankingListener returned empty Array[POOP.CustomRankingBoards]")
                    return
                }

                // Only the first board and its first entry are used; the board's version is
                // converted to a UUID to build the RankingEntry.
                val customRankingBoard = boards.first()
                val version: UUID = App.marshalUUID(customRankingBoard.version)
                val gameArray = customRankingBoard.items

                if(gameArray.isEmpty())
                {
                    logError("ProfileCardDialog.asCustomUserRankingListener returned empty Array[POOP.CustomRankingEntry]")
                    return
                }

                val entry = gameArray.first()
                val data = RankingEntry(boardId, board.id, version, entry)

                val customScoreContainer = rootView.findViewById<View>(R.id.custom_score_container)
                customScoreContainer.visibility = View.VISIBLE

                //Score value
                val pill = customScoreContainer.findViewById<TextView>(R.id.custom_score_pill_text)
                pill.text = data.getScore().toString()
                pill.typeface = MainActivity.Fonts.instance.boldFont

                //Trophy icon
                val icon = customScoreContainer.findViewById<SimpleDraweeView>(R.id.custom_score_pill_icon)
                PlayerPictures.setFamePicture(icon, board)


                // The board's own title, not the game name, goes into the rank title here.
                val gameName = customRankingBoard.title
                val rankText = data.getRank().toString()
                setRank(gameName, rankText)
            }

            override fun onError(errorMessage: String?)
            {
                logError("Error fetching user custom score when building profileCard, $errorMessage")
            }
        }
    }

    private fun setRank(gameName: String, rankText: String)
    {
        val rankTitleView = rootView.findViewById<TextView>(R.id.ranking_title_text_view)
        val rank = activity.getString(R.string.profile_card_rank_title)
        // Formats with the default locale, putting the game name into the localized rank title.
        val finalRank = String.format(rank, gameName)
        rankTitleView.text = finalRank
        rankTitleView.typeface = MainActivity.Fonts.instance.boldFont
        rankTitleView.visibility = View.VISIBLE

        val rankingView = rootView.findViewById<TextView>(R.id.ranking_value_text_view)
        rankingView.text = rankText
        rankingView.typeface = MainActivity.Fonts.instance.boldFont
        rankingView.visibility = View.VISIBLE
    }

    private fun logError(errorMessage: String)
    {
        // Errors are sent as warnings with the tag "error".
        LogDispatcher.logWarning(errorMessage, "error")
    }
}
