/*
 * Robolectric tests that drive the game hub's screens against an in-process server whose state
 * (AppRun.server.state) the tests read and change directly. Each test starts MainActivity, opens a
 * game's hub with openHub, picks a page with tab, and then polls with AppRun.waitFor until the UI
 * or the server state matches before asserting. The server state is shared by every test in the
 * run: the "ranked" pool is added once before the class, and users rated by other tests can show
 * up in the same boards. A user's own xp or rating is set only after AppRun.startMain, while other
 * users are made before it.
 */
package com.belberix

import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belberix.ui.adapter.LeaderBoardAdapter
import com.belberix.ui.full.GameFragment
import com.belberix.ui.full.GameHubFragment
import com.belberix.ui.full.PrivateProfileFragment
import com.belberix.utils.Util
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PublicProfileFragment
import com.google.android.material.tabs.TabLayout
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import com.belberix.ui.customview.dialog.ConfirmJoinGameDialog
import org.robolectric.RobolectricTestRunner
import org.json.JSONArray
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import unnamed.GameOverPlayerView
import unnamed.GameStartMessage
import unnamed.MatchMadeMessage
import unnamed.PoolRequest
import plato.lib.common.UUID
import unnamed.PoolRepository
import unnamed.ProfileLevelAdapter

/** The game hub: a game type's casual games, ranked pools, leaderboards, upgrades and how to play. */
@RunWith(RobolectricTestRunner::class)
class GameHubTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The pool is stored as raw JSON under the id "ranked", for two players; openHub waits
            // until the client's PoolRepository holds it.
            AppRun.server.state.pools["ranked"] = """{"title":"Ranked match","gameTypeId":"placeholder","playerLimit":2}"""
        }
    }

    /** The games tab's tile of one of the stand-in's games, tapped: its hub. */
    private fun openHub(main: MainActivity, game: String = "Placeholder"): View {
        // Waiting for the pool first means the ranked page already has its pool row when the hub
        // opens.
        AppRun.waitFor("the server's pools") { PoolRepository.instance.getPool("ranked") != null }
        // Tab index 1 is the games tab.
        GroupsGamesTest.openTab(main, 1)
        val list = main.findViewById<RecyclerView>(R.id.games_recycler_view)!!
        // Clicking before the tile is bound would find no row to tap.
        AppRun.waitFor("the games tab to show the game") { game in GroupsGamesTest.texts(list) }
        GroupsGamesTest.clickRow(list, game, R.id.game_list_item_ripple)
        // The hub's root view is returned so that tab can look up the tab layout and pager in it.
        AppRun.waitFor("the game hub") { shown(main) is GameHubFragment }
        return shown(main)!!.requireView()
    }

    /** Shows this tab of the hub; returns its page. */
    private fun tab(hub: View, title: String): View {
        val tabs = hub.findViewById<TabLayout>(R.id.game_hub_tab_layout)!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == title }.select()
        val pager = hub.findViewById<ViewPager>(R.id.game_hub_pager)!!
        // instantiateItem on the current index returns the selected page, which this adapter gives
        // as a View.
        return pager.adapter!!.instantiateItem(pager, pager.currentItem) as View
    }

    /** Games tab: a game's tile opens its hub, with a tab for each part the game has. */
    @Test
    fun gameTileOpensItsHubWithItsTabs() {
        val main = AppRun.startMain()
        val hub = openHub(main)
        assertEquals("Placeholder", hub.findViewById<TextView>(R.id.plato_header_title)!!.text.toString())
        val tabs = hub.findViewById<TabLayout>(R.id.game_hub_tab_layout)!!
        // The list is exact, so this game has only these three tabs, in this order.
        assertEquals(listOf("Casual", "Ranked", "Leaderboards"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(R.id.game_hub_ranked_games_container, tab(hub, "Ranked").id)
    }

    /**
     * Casual games: another user's open game of the game type (a table in a room the user
     * is in) is listed in the casual tab; joining it (confirmed) seats the user on the server.
     */
    @Test
    fun anotherUsersOpenGameInTheCasualTabCanBeJoined() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        // use closes the other user's connection when the block ends, even if an assertion fails.
        OtherUser().use { other ->
            val (_, sessionId) = other.openTableInLobby()
            // The user is in the room too: its screen follows it.
            openLobby(main)
            main.onBackPressed()

            val list = tab(openHub(main), "Casual") as RecyclerView
            AppRun.waitFor("the open game in the casual tab") { rows(list, 3).isNotEmpty() }
            // single fails if the tab lists more than this one open game.
            val game = rows(list, 3).single()
            assertEquals(main.getString(R.string.plato_join), game.itemView.findViewById<TextView>(R.id.call_to_action_text_view)!!.text.toString())
            game.itemView.performClick()
            // The join tap only asks for confirmation; the seat is taken after the dialog's join
            // button.
            AppRun.waitFor("the confirm dialog") { ShadowDialog.getLatestDialog() is ConfirmJoinGameDialog && ShadowDialog.getLatestDialog().isShowing }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.join_button)!!.performClick()
            // The session was made on the server by openTableInLobby, so its id is already there.
            val session = state.games[sessionId]!!
            // The server changes seats on its own thread, so the read takes the same lock on
            // state.
            AppRun.waitFor("the user seated on the server") { synchronized(state) { App.me.id in session.seats.values } }
        }
    }

    /** Ranked: tapping a pool of the game starts a search in it on the server; the row shows the search. */
    @Test
    fun poolInTheRankedTabStartsASearch() {
        val main = AppRun.startMain()
        val list = tab(openHub(main), "Ranked") as RecyclerView
        val pool = rows(list, 3).first()
        // The title comes from the pool JSON put on the server before the class.
        assertEquals("Ranked match", pool.itemView.findViewById<TextView>(R.id.pool_title_text_view)!!.text.toString())
        pool.itemView.performClick()
        // The server records the pool id in the user's searching set once the tap's request
        // arrives.
        AppRun.waitFor("the search on the server") { "ranked" in AppRun.server.state.users[App.me.id]!!.searching }
        AppRun.waitFor("the searching row") {
            // While a search runs, the row shows its cancel button.
            rows(list, 3).first().itemView.findViewById<View>(R.id.pool_search_cancel_button)!!.visibility == View.VISIBLE
        }
    }

    /** Leaderboards: the game's board shows the server's ranking, the user's own row first. */
    @Test
    fun leaderboardShowsTheServersRankingWithTheUsersRow() {
        val state = AppRun.server.state
        val other = state.user(UUID.randomUUID())
        // The other user's xp is set before start, so the first ranking already includes them.
        other.xp["placeholder"] = 900
        val main = AppRun.startMain()
        // App.me is set only by startMain, so the user's own xp is set afterwards.
        state.user(App.me.id).xp["placeholder"] = 150
        val list = tab(openHub(main), "Leaderboards") as RecyclerView
        AppRun.waitFor("the ranking") { rows(list, R.layout.item_leaderboard_other).size >= 2 }
        fun me() = rows(list, R.layout.item_leaderboard_me).single() as LeaderBoardAdapter.MeViewHolder
        // With xp 900 for the other user and 150 for this one, the user's rank text ends in ": 2".
        AppRun.waitFor("the user's rank") { me().rankText.text.toString().endsWith(": 2") }
        val me = me()
        assertEquals("150", me.customScoreText.text.toString())
        val others = rows(list, R.layout.item_leaderboard_other).map { it as LeaderBoardAdapter.OtherViewHolder }
        assertEquals(listOf(other.name, App.me.name), others.map { it.title.text.toString() })
        assertEquals(listOf("900", "150"), others.map { it.customScoreText.text.toString() })
        // Ranks are shown as "#n" from 1, so 900 is "#1" and 150 is "#2".
        assertEquals(listOf("#1", "#2"), others.map { it.rankText.text.toString() })
        assertEquals(main.getString(R.string.plato_leader_boards_title, "(Experience)"), others[0].titleMain.text.toString())
    }

    /**
     * Ranked play: two users searching a pool are matched, the game in the chat with the
     * other user and among the hub's ranked games; it keeps its pool when it opens; at its end the
     * game-over screen shows the user's new rating and its change, and the pool's row in the hub
     * and the game's row in the profile show the rating.
     */
    @Test
    fun rankedGameFromAPoolSearchToTheNewRating() {
        // Registers 100000 blocks total, free and available for the data directory, so StatFs
        // queries on it report free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        OtherUser().use { other ->
            val state = AppRun.server.state
            val list = tab(openHub(main, "Rated"), "Ranked") as RecyclerView
            // The "Rated" game's hub has a single pool row, whose id is "rated-1".
            rows(list, 3).single().itemView.performClick()
            AppRun.waitFor("the search on the server") { "rated-1" in state.users[App.me.id]!!.searching }
            // The other user joins the same pool's search, so the server can pair the two
            // searches.
            other.write(PoolRequest().apply { poolId = "rated-1" })
            AppRun.waitFor("the match") { state.games.values.any { it.pool == "rated-1" && other.id in it.seats.values } }
            val session = state.games.values.first { it.pool == "rated-1" }
            // The game seats exactly the two searching users.
            assertEquals(setOf(App.me.id, other.id), session.seats.values.toSet())
            AppRun.waitFor("the game in the chat with the other user") {
                (App.activePSessions[session.id]?.message as? MatchMadeMessage)?.addressee?.id == other.id
            }
            AppRun.waitFor("the game, from the user, at the other user's client") {
                // The other client gets a GameStartMessage naming the pool, this user as sender
                // and the same session id.
                other.received.filterIsInstance<GameStartMessage>()
                        .any { it.poolId == "rated-1" && App.toUuid(it.uuid!!) == App.me.id && App.toUuid(it.psessionId) == session.id }
            }
            // The ranked page lists the matched game in a new row once the client has the session.
            AppRun.waitFor("the game among the ranked games") { rows(list, 2).isNotEmpty() }
            val game = rows(list, 2).single()
            assertEquals(main.getString(R.string.plato_match_made), game.itemView.findViewById<TextView>(R.id.call_to_action_text_view)!!.text.toString())
            game.itemView.performClick()
            AppRun.waitFor("the game screen") { shown(main) is GameFragment }
            // The engine thread's game view has to exist before gameOver can be called on it.
            AppRun.waitFor("the engine to run the game") { App.gameViews[session.id]?.thread?.sonic?.gameView != null }
            AppRun.waitFor("the session in the engine") { App.gameViews[session.id]?.sessionActive == true }
            assertEquals("the session the server sent keeps its pool", "rated-1", App.activePSessions[session.id]!!.mm_pool_id)
            val layout = (shown(main) as GameFragment).requireView().findViewById<View>(R.id.game_over_layout)!!
            // The user's seat is the key whose value is their id; with two seats 0 and 1, 1 - mine
            // is the other seat (mine 0 gives 1).
            val mine = session.seats.entries.first { it.value == App.me.id }.key
            // The first rank group holds only the user's seat, so the user wins; the JSON result
            // names "wins" and the winning seat.
            App.gameViews[session.id]!!.thread.sonic.gameOver(arrayOf(intArrayOf(mine), intArrayOf(1 - mine)), JSONArray().put("wins").put(mine))
            AppRun.waitFor("the game-over screen") { layout.visibility == View.VISIBLE }
            // A user who has never been rated in the pool counts as 1200.
            val before = state.users[App.me.id]!!.ratings["rated-1"] ?: 1200
            // The rating on the server changes only when the server finishes the game, so it is
            // read after.
            GameExtrasTest.finish(session.id, intArrayOf(mine), intArrayOf(1 - mine))
            val rating = state.users[App.me.id]!!.ratings["rated-1"]!!.toInt()
            AppRun.waitFor("my new rating and its change") {
                layout.all().filterIsInstance<GameOverPlayerView>().any {
                    it.findViewById<TextView>(R.id.rating_text_view)!!.text == "$rating" &&
                            it.findViewById<TextView>(R.id.rating_delta_text_view)!!.text == Util.formatRatingDelta(rating - before.toInt(), main)
                }
            }
            // Going back lands on the hub, which is found again because its views were rebuilt.
            main.navigateBack()
            AppRun.waitFor("the hub") { shown(main) is GameHubFragment }
            val pools = tab(shown(main)!!.requireView(), "Ranked") as RecyclerView
            AppRun.waitFor("the hub's pool row with my rating") {
                // The pool row shows the same new rating that the server stored.
                rows(pools, 3).single().itemView.findViewById<TextView>(R.id.pool_rating_value_text_view)!!.text == "$rating"
            }

            // Tapping the header opens the user's own private profile.
            main.onViewClicked()
            AppRun.waitFor("my profile") { shown(main) is PrivateProfileFragment }
            val levels = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.plato_profile_level_recycler)!!
            AppRun.waitFor("my rating in the pool on my profile") {
                // Some row in the level list must hold a rating view whose text is the new rating.
                rows(levels, 2).any { it.itemView.all().any { v -> v.id == R.id.profile_level_elo && (v as TextView).text.toString() == "$rating" } }
            }
        }
    }

    /** Ranked play, stats for a pool: a rated user's profile shows their rating and rank in the rated game's pool. */
    @Test
    fun profileShowsTheUsersRatingAndRankInAPool() {
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        // 2950 is above the ratings other tests set in this pool, so the user ranks #1.
        other.ratings["rated-1"] = 2950
        AppRun.waitFor("the pool and the user's profile") {
            // Both the pool and the other user's profile must be on the client before the profile
            // can show the pool's rating.
            PoolRepository.instance.getPool("rated-1") != null && LocalData.loadIndividual(other.id).name == other.name
        }
        main.openPublicProfileDetail(LocalData.loadIndividual(other.id), null, null, null, true)
        AppRun.waitFor("the public profile") { shown(main) is PublicProfileFragment }
        val profile = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.public_profile_recycler)!!
        fun elo() = rows(profile, 2).map { it as ProfileLevelAdapter.LevelViewHolder }
                .singleOrNull { it.gameTitle.text == "Rated" }?.eloContainer?.takeIf { it.childCount > 0 }?.getChildAt(0)
        AppRun.waitFor("the pool's rating in the profile") { elo() != null }
        // The rating entry gives the pool's title, the rank and the rating, in that order.
        assertEquals(listOf("Rated match", "Rank #1", "2950"), listOf(R.id.profile_level_poolType, R.id.profile_level_ranking, R.id.profile_level_elo)
                .map { elo()!!.findViewById<TextView>(it)!!.text.toString() })
    }

    /** Ranked play, pool boards: the rated game's hub lists its pool's board, players by rating, the user's own row first. */
    @Test
    fun poolBoardInTheHubListsPlayersByRating() {
        val state = AppRun.server.state
        val other = state.user(UUID.randomUUID())
        other.ratings["rated-1"] = 2900
        val main = AppRun.startMain()
        // The user is rated 2890, just under the other user's 2900, so the two rows are
        // neighbours.
        state.user(App.me.id).ratings["rated-1"] = 2890
        val list = tab(openHub(main, "Rated"), "Leaderboards") as RecyclerView
        fun me() = rows(list, R.layout.item_leaderboard_me).single() as LeaderBoardAdapter.MeViewHolder
        AppRun.waitFor("the pool's board and the user's rank") {
            // The user's rank text starts with the ranking label only once the pool's board has
            // loaded.
            rows(list, R.layout.item_leaderboard_other).size >= 2 && me().rankText.text.startsWith(main.getString(R.string.plato_ranking))
        }
        val others = rows(list, R.layout.item_leaderboard_other).map { it as LeaderBoardAdapter.OtherViewHolder }
        // The board's heading names the pool's title instead of "(Experience)".
        assertEquals(main.getString(R.string.plato_leader_boards_title, "(Rated match)"), others[0].titleMain.text.toString())
        // Users of other tests may be rated too: the two rows are next to each other, by rating.
        val mine = others.indexOfFirst { it.title.text.toString() == App.me.name }
        assertEquals(listOf(other.name, App.me.name), others.slice(mine - 1..mine).map { it.title.text.toString() })
        assertEquals(listOf("2900", "2890"), others.slice(mine - 1..mine).map { it.eloScoreText.text.toString() })
        // The rank text is the ranking label, ": " and the user's index plus one.
        assertEquals(main.getString(R.string.plato_ranking) + ": ${mine + 1}", me().rankText.text.toString())
        assertEquals("2890", me().eloScoreText.text.toString())
    }
}
