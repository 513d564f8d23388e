/*
 * Builds the hub screen for one game type and keeps it current. onCreateView reads the game type
 * id, then decides the tab list while filling each tab's view. Each tab's adapter or view is kept
 * in a field that onDestroyView clears. Leaderboard answers come back one at a time into two maps,
 * and each answer hands both whole maps to the adapter. onEvent sends upgrade events to the
 * upgrades view and list changes to the casual and ranked adapters. The game list followed in
 * onCreateView is unfollowed in onDestroyView.
 */
package com.belberix.ui.full

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.plato.android.R
import com.belberix.App
import com.belberix.LocalData
import com.belberix.event.EventObservable
import com.belberix.game.discoverable.DiscoverableGamesManager
import com.belberix.game.type.GameTypeManager
import com.belberix.network.NetworkUtils
import com.belberix.rooms.GroupManager
import com.belberix.ui.adapter.GameHubCasualGamesAdapter
import com.belberix.ui.adapter.LeaderBoardAdapter
import com.belberix.ui.customview.CustomFontTabLayout
import com.belberix.ui.customview.iap.GameUpgradesView
import com.belberix.userranking.LeaderBoardManager
import com.belberix.utils.PopupUtils
import org.json.JSONObject
import unnamed.Conversation
import unnamed.GameHubAdapter
import unnamed.GameHubTabsAdapter
import unnamed.GameRecord
import unnamed.GameSession
import unnamed.GameType
import unnamed.PoolRepository
import unnamed.RankingEntry
import java.lang.ref.WeakReference

/**
 * A game type's hub: its casual games (the discoverable games the server lists), its ranked pools
 * and sessions, its leaderboards, its upgrades and how to play it, one tab each. Without a game
 * type id in the arguments, the screen goes back instead of building its contents.
 */
class GameHubFragment : BaseFragment(), GameHubCasualGamesAdapter.AdapterCallback, GameHubAdapter.AdapterListener {

    /**
     * Tabs are added in this order. CASUAL_GAMES is always present, and each later tab appears
     * only if its own condition in onCreateView holds.
     */
    enum class TAB {
        CASUAL_GAMES,
        RANKED_GAMES,
        LEADERBOARD,
        UPGRADES,
        HOW_TO_PLAY
    }

    /**
     * Set once in onCreateView and stays null if the id is missing or unknown. Every callback
     * checks it before using it.
     */
    private var gameType: GameType? = null
    private var pager: ViewPager? = null
    private var casualGamesAdapter: GameHubCasualGamesAdapter? = null
    private var rankedGamesAdapter: GameHubAdapter? = null
    private var leaderBoardAdapter: LeaderBoardAdapter? = null
    private var gameUpgradesView: GameUpgradesView? = null

    // The boards shown in the leaderboard tab, filled as the server answers.
    private val customRanks = HashMap<String, RankingEntry?>()
    /**
     * Keyed by a board id or, for Elo boards, a pool id, the same keys customRanks uses. Answers
     * can arrive in any order because updateItems always gets both whole maps.
     */
    private val leaderBoards = HashMap<String, GameRecord>()

    /**
     * Each event added here is handled in onEvent; other events only reach the base class.
     */
    override val subscribedEvents: List<EventObservable.Event>
        get() = super.subscribedEvents + GameUpgradesView.observedEvents + EventObservable.Event.DISCOVERABLE_GAMES_UPDATED +
                EventObservable.Event.PSESSIONS_UPDATE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.plato_fragment_game_hub, container, false)

        val backButton: ImageButton = rootView.findViewById(R.id.plato_button_back)
        backButton.setOnClickListener { this@GameHubFragment.activity?.onBackPressed() }

        // Stored in the field first, because setupRankedGames and later callbacks read the field.
        // The local copy below lets the compiler treat it as non-null.
        gameType = arguments?.getString(ARGUMENT_GAME_TYPE_ID)?.let { GameTypeManager.getLatestGameType(it) }
        val gameType = gameType
        if (gameType == null) {
            // The inflated root is still returned, but no pager, adapters or follow are set up, so
            // onDestroyView finds only null fields.
            goBack()
            return rootView
        }

        val headerTitle: TextView = rootView.findViewById(R.id.plato_header_title)
        headerTitle.typeface = MainActivity.Fonts.instance.semiboldFont
        headerTitle.text = gameType.localeData.title

        val tabs = mutableListOf(TAB.CASUAL_GAMES)
        val pools = pools(gameType)
        if (pools.isNotEmpty()) {
            tabs.add(TAB.RANKED_GAMES)
        }
        // A game without boards shows its rated pools' boards (players by Elo).
        val eloPools = if (gameType.hasBoards()) emptyList() else pools.filter { it.isRated }
        if (gameType.uiData.leaderboards.isNotEmpty() || eloPools.isNotEmpty()) {
            tabs.add(TAB.LEADERBOARD)
        }

        setupCasualGames(rootView, gameType)
        // Runs even when there are no pools and no RANKED_GAMES tab. The adapter then gets an
        // empty pool list.
        setupRankedGames(rootView, pools)
        setupLeaderBoards(rootView, gameType, eloPools)

        gameUpgradesView = rootView.findViewById(R.id.category_items_recycler_view)
        // Shows the tab only if the upgrades view holds a category for this game type's id. The
        // "== true" also covers a missing view.
        if (gameUpgradesView?.categoryViewHolders?.any { it.gameType.id == gameType.id } == true) {
            tabs.add(TAB.UPGRADES)
            withMainActivity { gameUpgradesView?.setup(it, null) }
        }

        // An empty URL means no tab and no page load.
        if (gameType.uiData.howToPlayUrl.isNotEmpty()) {
            tabs.add(TAB.HOW_TO_PLAY)
            rootView.findViewById<WebView>(R.id.game_hub_how_to_play_web_view).loadUrl(gameType.uiData.howToPlayUrl)
        }

        pager = rootView.findViewById(R.id.game_hub_pager)
        // The pages are the pager's own children, which the tabs adapter removes when it destroys
        // one: every page is kept.
        pager?.offscreenPageLimit = tabs.size
        pager?.adapter = GameHubTabsAdapter(rootView.context, tabs, R.id.game_hub_how_to_play_web_view)
        rootView.findViewById<CustomFontTabLayout>(R.id.game_hub_tab_layout).setupWithViewPager(pager)

        // The server lists this game type's open games while the hub follows them.
        NetworkUtils.instance.followGameList(gameType.id, 0)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with followGameList in onCreateView. The fields are cleared after this, so late
        // server answers, which reach the adapter only through "?.", just fill the maps.
        NetworkUtils.instance.unfollowDiscoverableGames()
        pager?.adapter = null
        pager = null
        casualGamesAdapter = null
        rankedGamesAdapter = null
        leaderBoardAdapter = null
        gameUpgradesView = null
    }

    /**
     * A new list filtered by game type id, so the adapter can hold it without touching the
     * repository's list.
     */
    private fun pools(gameType: GameType): MutableList<Conversation> =
            PoolRepository.instance.getPoolList().filter { it.gameTypeId == gameType.id }.toMutableList()

    // Ranked sessions are the ones made by a pool of this game type.
    private fun rankedSessions(gameType: GameType): List<App.PSession> =
            App.activePSessions.values.filter { it.mm_pool_id != null && it.gameType?.id == gameType.id && it.message != null }

    private fun setupCasualGames(rootView: View, gameType: GameType) {
        val recyclerView: RecyclerView = rootView.findViewById(R.id.game_hub_casual_games_container)
        recyclerView.layoutManager = LinearLayoutManager(rootView.context)
        // This takes the list as it is now. Later changes arrive through
        // DISCOVERABLE_GAMES_UPDATED in onEvent.
        casualGamesAdapter = GameHubCasualGamesAdapter(DiscoverableGamesManager.getGamesByType(gameType.id), gameType, this)
        recyclerView.adapter = casualGamesAdapter
    }

    private fun setupRankedGames(rootView: View, pools: MutableList<Conversation>) {
        val recyclerView: RecyclerView = rootView.findViewById(R.id.game_hub_ranked_games_container)
        recyclerView.layoutManager = LinearLayoutManager(rootView.context)
        // Needs the gameType field, which onCreateView sets before calling this. Calling it
        // earlier would throw.
        rankedGamesAdapter = GameHubAdapter(pools, rankedSessions(gameType!!), this)
        recyclerView.adapter = rankedGamesAdapter
    }

    /**
     * The game's own boards and its rated pools' boards: each board's top players, and the user's
     * own rank on it, as the server sends them.
     */
    private fun setupLeaderBoards(rootView: View, gameType: GameType, eloPools: List<Conversation>) {
        val boards = gameType.uiData.leaderboards
        val recyclerView: RecyclerView = rootView.findViewById(R.id.game_hub_leaderboard_container)
        recyclerView.layoutManager = LinearLayoutManager(rootView.context)
        // A board missing from the type map is an Elo board.
        leaderBoardAdapter = LeaderBoardAdapter(boards.map { it.id } + eloPools.map { it.id }, emptyMap(), emptyMap(), eloPools.associateBy { it.id },
                boards.associateBy { it.id }, boards.associate { it.id to LeaderBoardAdapter.BoardType.CUSTOM }) { individual ->
            withMainActivity { it.openPublicProfileDetail(individual, null, null, null, true) }
        }
        recyclerView.adapter = leaderBoardAdapter

        // Makes two requests per board, its top players and the user's own rank. Each answer
        // replaces that board's entry and refreshes the adapter.
        for (board in boards) {
            LeaderBoardManager.requestLeaderBoard(null, gameType.id, board.id, 0, { leaderBoard ->
                leaderBoards[board.id] = leaderBoard
                leaderBoardAdapter?.updateItems(customRanks, leaderBoards)
            }, { error -> logLifecycle("leaderboard ${board.id}: $error") })
            // The rank is asked for App.me, the current user, not for a player in the list.
            LeaderBoardManager.requestCustomRank(App.me.id, gameType.id, board.id, null, { rank ->
                customRanks[board.id] = rank
                leaderBoardAdapter?.updateItems(customRanks, leaderBoards)
            }, { error -> logLifecycle("rank ${board.id}: $error") })
        }
        // Elo boards come from the pool, and the user's place in it comes from fetchUserRanking.
        for (pool in eloPools) {
            LeaderBoardManager.requestPoolBoard(gameType.id, pool.id, null, { leaderBoard ->
                leaderBoards[pool.id] = leaderBoard
                leaderBoardAdapter?.updateItems(customRanks, leaderBoards)
            }, { error -> logLifecycle("pool board ${pool.id}: $error") })
            NetworkUtils.instance.fetchUserRanking(pool, object : NetworkUtils.UserRankingListener {
                override fun onRanking(ranking: Int, score: Int) {
                    // Example: ranking 12 with score 1500 becomes a RankingEntry for the pool with
                    // rank 12L and score 1500L, stored under pool.id.
                    customRanks[pool.id] = RankingEntry(pool).withRank(ranking.toLong()).withScore(score.toLong())
                    leaderBoardAdapter?.updateItems(customRanks, leaderBoards)
                }

                // A failed request is only logged, and that board keeps whatever it already has.
                override fun onError(ie: String?) = logLifecycle("pool rank ${pool.id}: $ie")
            })
        }
    }

    /** A pool's search started, stopped or failed (null: the ranked sessions changed). */
    fun refreshRankedGames(pool: Conversation?) {
        // A pool's state change updates only that pool's row. A null pool rebuilds the session
        // list from App.activePSessions.
        if (pool != null) {
            rankedGamesAdapter?.notifyPoolChanged(pool)
        } else {
            gameType?.let { rankedGamesAdapter?.setRankedGames(rankedSessions(it)) }
        }
    }

    override fun onEvent(eventType: EventObservable.Event, payload: EventObservable.EventPayload?) {
        super.onEvent(eventType, payload)

        // The upgrades view sorts out its own events, and any it does not use are ignored there.
        gameUpgradesView?.let { GameUpgradesView.handleEvent(it, eventType) }
        if (eventType == EventObservable.Event.DISCOVERABLE_GAMES_UPDATED) {
            // The list is read again from DiscoverableGamesManager, not taken from the event
            // payload.
            gameType?.let { casualGamesAdapter?.updateGames(DiscoverableGamesManager.getGamesByType(it.id)) }
        }
        if (eventType == EventObservable.Event.PSESSIONS_UPDATE) {
            refreshRankedGames(null)
        }
    }

    // region GameHubCasualGamesAdapter.AdapterCallback

    override fun onPlayWithGroupClicked() {
        // The second argument is false here and true for the friend button below. Nothing happens
        // before the game type is known.
        gameType?.let { type -> withMainActivity { it.openPlayWith(type.id, false) } }
    }

    override fun onPlayWithFriendClicked() {
        gameType?.let { type -> withMainActivity { it.openPlayWith(type.id, true) } }
    }

    /** An open game of the list is joined in its conversation, as a room's table is. */
    override fun onGameSelected(game: GameSession?) {
        // A null game is ignored.
        game ?: return
        withMainActivity { main ->
            PopupUtils.showConfirmJoinGameDialog(main, game) {
                // The conversation opens only after the join call's callback runs, with the group
                // loaded from LocalData and the game's session id.
                GroupManager.instance.sendJoinPublicGroupGame(WeakReference(main), game.psessionId, game.conversationId) {
                    withMainActivity { it.openConversation(LocalData.loadGroup(game.conversationId), game.psessionId) }
                }
            }
        }
    }

    override fun onCasualGameSelected(settings: JSONObject?) {
        // The settings are not used, and a casual game opens the same screen as the friend button.
        onPlayWithFriendClicked()
    }

    // endregion

    // region GameHubAdapter.AdapterListener

    /** The cancel button of a pool being searched: the search stops. */
    override fun onPoolClick(pool: Conversation) {
        // Closing the pool stops the search. The row then updates when a pool change reaches
        // refreshRankedGames.
        NetworkUtils.instance.closePool(pool)
    }

    override fun onSessionClick(session: App.PSession?) {
        // Sessions without a message are ignored.
        session?.message?.let { message -> withMainActivity { it.onGameMessageClicked(message) } }
    }

    override fun onPreferredLanguageClick() {
        withMainActivity { it.openPreferenceLanguage() }
    }

    // endregion

    companion object {
        private const val ARGUMENT_GAME_TYPE_ID = "game_type_id"

        /**
         * Stores the id under the key that onCreateView reads back.
         */
        fun newInstance(gameTypeId: String): GameHubFragment {
            val fragment = GameHubFragment()
            fragment.arguments = Bundle().apply { putString(ARGUMENT_GAME_TYPE_ID, gameTypeId) }
            return fragment
        }
    }
}
