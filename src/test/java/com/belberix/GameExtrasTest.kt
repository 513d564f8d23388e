package com.belberix

import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belberix.game.type.GameTypeManager
import com.belberix.iap.Catalog
import com.belberix.ui.adapter.ConversationsAdapter
import com.belberix.ui.customview.NewMessagesView
import com.belberix.ui.customview.dialog.ItemPurchaseDialog
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.ui.customview.iap.GameUpgradesView
import com.belberix.ui.full.GameFragment
import com.belberix.ui.full.GameUpgradesFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.MyCollectionFragment
import com.belberix.ui.full.PrivateProfileFragment
import com.belberix.ui.full.ShopCategoryFragment
import com.belberix.ui.paas.MinimalActivity
import com.koushikdutta.async.AsyncServer
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.plato.android.R
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import plato.lib.common.UUID
import standin.Requests
import standin.ServerState
import standin.StandInServer
import unnamed.GameOverPlayerView
import unnamed.MessageAdapter
import unnamed.PSessionIdRequest
import unnamed.PoopSerializable
import unnamed.ProfileLevelAdapter
import unnamed.SeatView
import unnamed.SessionOnlyPacket
import unnamed.TextPacket

import com.belberix.levels.LevelThread
import com.belberix.levels.LevelsDAO
import com.belberix.realm.RealmData
/** The game screen's controls, game over on it, game stats and levels, game upgrades, the minimal client. */
@RunWith(RobolectricTestRunner::class)
class GameExtrasTest {
    companion object {
        /** An upgrade of the stand-in's game, which the game knows as its item 7. */
        const val UPGRADE = """{"sku":5001,"title":"Extra moves","description":"Five more moves","category":8,""" +
                """"android_relations":"","price":300,"game_id":"placeholder","effects":[{"effect":{},"game":{"sku_id":7}}]}"""

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server.state.catalog.apply { clear(); add(UPGRADE) }
        }

        /** The game's rules (the real server's) end a game with this finish order (seats by place). */
        fun finish(sessionId: UUID, vararg places: IntArray) {
            Class.forName("standin.Games").getDeclaredMethod("finish", StandInServer::class.java, UUID::class.java,
                    Array<IntArray>::class.java).apply { isAccessible = true }
                    .invoke(null, AppRun.server, sessionId, arrayOf(*places))
        }
    }

    /** A game the app's user starts with the other user, who accepts; returns it once its screen runs the game. */
    private fun playing(main: MainActivity, other: OtherUser): ServerState.GameSession {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val state = AppRun.server.state
        val session = startGame(main, other.id)
        other.accept(session.id)
        AppRun.waitFor("the other user seated") { synchronized(state) { other.id in session.seats.values } }
        AppRun.waitFor("the game screen") { shown(main) is GameFragment }
        AppRun.waitFor("the engine to run the game") { App.gameViews[session.id]?.thread?.sonic?.gameView != null }
        return session
    }

    /** What the engine does when the game lays out its seats (PROFILE_LAYOUT), one point per seat. */
    private fun GameView.layOutSeats() = sendCommandWithData(GameView.CommandType.PROFILE_LAYOUT,
            """{"rotate":true,"radius":30,"points":[{"x":100,"y":900,"id_layout":"ABOVE"},{"x":100,"y":100,"id_layout":"BELOW"}]}""")

    /** The game's view once the session runs in its engine (the server sent its state). */
    private fun running(session: ServerState.GameSession): GameView {
        AppRun.waitFor("the session in the engine") { App.gameViews[session.id]?.sessionActive == true }
        return App.gameViews[session.id]!!
    }

    /**
     * The game screen: the game's menu buttons show under the hamburger and the chosen one
     * reaches the game; a seat the game lays out opens that player's profile card; back, which the
     * game does not take, closes the game screen.
     */
    @Test
    fun gameMenuSeatProfileCardAndBack() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            val session = playing(main, other)
            val view = running(session)
            val root = shown(main)!!.requireView()
            view.addMenuButton("resign", "Resign")
            view.layOutSeats()
            AppRun.waitFor("the seats") { root.all().count { it is SeatView } == 2 }

            root.findViewById<View>(R.id.plato_button_hamburger)!!.performClick()
            val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView
            menu.all().first { it is TextView && it.text == "Resign" }.performClick()
            val sonic = view.thread.sonic
            AppRun.waitFor("the choice in the game") { sonic.menuClicks == listOf("resign") }

            root.all().filterIsInstance<SeatView>().first { it.seat == 1 }.player.performClick()
            val card = ShadowDialog.getLatestDialog() as ProfileCardDialog
            assertTrue(card.isShowing)
            assertEquals(LocalData.loadIndividual(other.id).name,
                    card.findViewById<TextView>(R.id.profile_username_text_view)!!.text.toString())
            card.dismiss()

            main.onBackPressed()
            AppRun.waitFor("the game screen to close") { shown(main) !is GameFragment }
        }
    }

    /**
     * The game screen's chat: the other player's text pops up as a bubble, none while the
     * chat is muted (the label says so); a text typed in the game reaches the server for the other
     * player; while the game asks for the keyboard (its title as the hint), the typed text goes to
     * the game instead.
     */
    @Test
    fun inGameChatBubblesMuteAndTheGamesKeyboard() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { other ->
            val session = playing(main, other)
            val view = running(session)
            val root = shown(main)!!.requireView()
            val bubbles = root.findViewById<NewMessagesView>(R.id.new_messages_view)!!
            other.sendText("good luck")
            AppRun.waitFor("the bubble") { bubbles.lastMessage?.text == "good luck" }

            val mute = root.findViewById<TextView>(R.id.plato_mute_text)!!
            mute.performClick()
            assertEquals(main.getString(R.string.chat_off), mute.text.toString())
            other.sendText("you will need it")
            AppRun.waitFor("the text in the game's chat") {
                (root.findViewById<RecyclerView>(R.id.game_conversation_recycler_view)!!.adapter as MessageAdapter)
                        .textMessages.any { it.text == "you will need it" }
            }
            assertEquals("good luck", bubbles.lastMessage?.text)

            other.close()
            AppRun.waitFor("the other player gone") { !state.online.containsKey(other.id) }
            root.findViewById<View>(R.id.plato_chat_box_fake)!!.performClick()
            val box = root.findViewById<EditText>(R.id.plato_chat_box)!!
            box.setText("thanks")
            root.findViewById<View>(R.id.plato_button_send)!!.performClick()
            AppRun.waitFor("the text kept for the other player") {
                state.pending[other.id].orEmpty().any { it is TextPacket && it.text == "thanks" }
            }

            view.sendCommandWithData(GameView.CommandType.SHOW_KEYBOARD, Sonic.KeyboardRequest("Your word", "", null, 8, false))
            AppRun.waitFor("the game's keyboard") { box.hint == "Your word" }
            box.setText("PLANET")
            root.findViewById<View>(R.id.plato_button_send)!!.performClick()
            AppRun.waitFor("the word in the game") { view.thread.sonic.chatText == "PLANET" }
            assertFalse(state.pending[other.id].orEmpty().any { it is TextPacket && it.text == "PLANET" })
        }
    }

    /** A game the other user starts with the app's user, who joins it from the invitation's row in the conversations list. */
    private fun invitedToPlay(main: MainActivity, other: OtherUser): ServerState.GameSession {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        AppRun.waitFor("the server's game list") { GameTypeManager.getLatestGameType("placeholder") != null }
        val sessionId = UUID.randomUUID()
        other.invite(sessionId)
        val list = main.findViewById<RecyclerView>(R.id.conversations_recycler_view)!!
        var row: ConversationsAdapter.ConversationViewHolder? = null
        AppRun.waitFor("the invitation row") {
            row = rows(list, ConversationsAdapter.ITEM_VIEW_TYPE_CONVERSATION).map { it as ConversationsAdapter.ConversationViewHolder }
                    .firstOrNull { it.game1Title.text == "Placeholder invitation" && it.game1Buttons.visibility == View.VISIBLE }
            row != null
        }
        row!!.game1Container.performClick()
        AppRun.waitFor("the game screen") { shown(main) is GameFragment }
        return AppRun.server.state.games[sessionId]!!
    }

    /**
     * Game over on the game screen: when the game ends, the screen shows the game's text
     * (from its dictionary) and the players; the results the server sends at the end show each
     * player's wins, and a player's card the stats the server keeps; rematch (offered since the
     * other user made the game) sends a new invitation.
     */
    @Test
    fun gameOverScreenShowsResultsAndOffersRematch() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { other ->
            val session = invitedToPlay(main, other)
            val view = running(session)
            val layout = (shown(main) as GameFragment).requireView().findViewById<View>(R.id.game_over_layout)!!

            // The game's rules end it with the other user (seat 0) first.
            view.thread.sonic.gameOver(arrayOf(intArrayOf(0), intArrayOf(1)), JSONArray().put("wins").put(0))
            AppRun.waitFor("the game-over screen") { layout.visibility == View.VISIBLE }
            assertEquals(LocalData.loadIndividual(other.id).name + " wins!",
                    layout.findViewById<TextView>(R.id.plato_game_over_title)!!.text.toString())
            val players = layout.all().filterIsInstance<GameOverPlayerView>()
            assertEquals(2, players.size)

            finish(session.id, intArrayOf(0), intArrayOf(1))
            val wins = { p: GameOverPlayerView -> p.findViewById<TextView>(R.id.count_of_wins_text_view)!!.text.toString() }
            // The other user's view comes first (seat 0, the app's user is not), then "VS", then the app's user's.
            AppRun.waitFor("the wins from the server") {
                wins(players[0]) == "1 win" && players[1].findViewById<View>(R.id.count_of_wins_text_view)!!.visibility == View.VISIBLE
            }

            // The winner's card shows the game's stats the server keeps for them.
            players[0].findViewById<View>(R.id.avatar_drawee_view)!!.performClick()
            AppRun.waitFor("the winner's card") { ShadowDialog.getLatestDialog() is ProfileCardDialog }
            val card = ShadowDialog.getLatestDialog() as ProfileCardDialog
            assertEquals(LocalData.loadIndividual(other.id).name, card.findViewById<TextView>(R.id.profile_username_text_view)!!.text.toString())
            AppRun.waitFor("the winner's stats") { card.findViewById<TextView>(R.id.wins_text_view)!!.text == "1 win" }
            card.dismiss()

            val before = state.games.keys.toSet()
            layout.findViewById<View>(R.id.plato_container_game_over_button_rematch)!!.performClick()
            AppRun.waitFor("the new invitation on the server") {
                state.games.values.any { it.id !in before && it.seats[0] == App.me.id && it.gameType == "placeholder" }
            }
            assertEquals(View.GONE, layout.visibility)
        }
    }

    /** Another user's client opens or leaves a game's screen (PSessionIdRequest / SessionOnlyPacket, as Network builds them). */
    private fun OtherUser.watch(sessionId: UUID, open: Boolean) {
        val request: PoopSerializable = if (open) PSessionIdRequest().apply { psessionId = Requests.versionId(sessionId) }
        else SessionOnlyPacket().apply { psessionId = Requests.versionId(sessionId) }
        OtherUser::class.java.getDeclaredMethod("write", PoopSerializable::class.java).apply { isAccessible = true }.invoke(this, request)
    }

    /** The game screen: the other player opening the game is seen by the game (its seat present), leaving it too. */
    @Test
    fun playersJoiningAndLeavingReachTheGame() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            val session = playing(main, other)
            val sonic = running(session).thread.sonic
            other.watch(session.id, true)
            AppRun.waitFor("the other player in the game") { synchronized(sonic) { 1 in sonic.seatsPresent } }
            other.watch(session.id, false)
            AppRun.waitFor("the other player gone from the game") { synchronized(sonic) { 1 !in sonic.seatsPresent } }
        }
    }

    /**
     * The game screen: the game asks to sell one of its items; the game's upgrades open in
     * the shop with that item's purchase offered.
     */
    @Test
    fun gamesItemRequestOpensItsPurchase() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            val session = playing(main, other)
            val view = running(session)
            AppRun.waitFor("the catalog") { Catalog.findSkuById(5001) != null }
            view.sendCommandWithData(GameView.CommandType.SHOW_ITEM_PURCHASE_DIALOG, 7)
            AppRun.waitFor("the game's upgrades in the shop") { shown(main) is ShopCategoryFragment }
            AppRun.waitFor("the item's purchase") { ShadowDialog.getLatestDialog() is ItemPurchaseDialog }
            assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.all().any { it is TextView && it.text == "Extra moves" })
        }
    }

    /** The game screen: a download that fails (too little free storage) says so, and a tap goes back. */
    @Test
    fun failedDownloadShowsTapToGoBack() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            // A device that has not got the game yet, with too little free storage for it.
            LocalData.getGameDirectory(placeholderGame().revision).deleteRecursively()
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 10, 10)
            main.startNewGame(placeholderGame(), LocalData.loadIndividual(other.id))
            AppRun.waitFor("the game screen") { shown(main) is GameFragment }
            val title = shown(main)!!.requireView().findViewById<TextView>(R.id.plato_game_spinner_title)!!
            AppRun.waitFor("the error after three tries", 40000) { title.text.contains(main.getString(R.string.plato_error_tap_to_go_back_text)) }
            assertTrue(title.text.contains(main.getString(R.string.plato_error_load_game_disk_space)))
            title.performClick()
            AppRun.waitFor("the game screen to close") { shown(main) !is GameFragment }
        }
    }

    /**
     * Game upgrades: from my collection, the game upgrades category opens the upgrades of
     * each game in the catalogue; an upgrade offers its purchase.
     */
    @Test
    fun gameUpgradesFromMyCollection() {
        val main = AppRun.startMain()
        AppRun.waitFor("the catalog and the game list") {
            Catalog.findSkuById(5001) != null && GameTypeManager.getLatestGameType("placeholder") != null
        }
        main.showMyCollection()
        AppRun.waitFor("my collection") { shown(main) is MyCollectionFragment }
        val getUpgrades = main.getString(R.string.profile_my_collection_empty_category_action_button,
                main.getString(R.string.shop_category_game_upgrades))
        shown(main)!!.requireView().all().first { it is TextView && it.text == getUpgrades }.performClick()
        AppRun.waitFor("the game upgrades") { shown(main) is GameUpgradesFragment }

        val game = shown(main)!!.requireView().findViewById<GameUpgradesView>(R.id.game_upgrades_view)!!.categoryViewHolders.single()
        assertEquals("Placeholder", game.title)
        game.rootView.findViewById<View>(R.id.item_0)!!.performClick()
        AppRun.waitFor("the upgrade's purchase") { ShadowDialog.getLatestDialog() is ItemPurchaseDialog }
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.all().any { it is TextView && it.text == "Extra moves" })
    }

    /**
     * Game stats on profiles: a game the app's user won shows in their profile's games, played
     * and won; the profile asks the server for their score on the game's board, the game hub unopened.
     */
    @Test
    fun wonGameShowsInMyProfilesGameStats() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            val session = playing(main, other)
            running(session)
            finish(session.id, intArrayOf(0), intArrayOf(1))
            AppRun.waitFor("the session finished in the app") { App.gameViews[session.id]?.session?.stats != null }
            val xp = AppRun.server.state.users[App.me.id]!!.xp["placeholder"]!!

            main.onViewClicked()
            AppRun.waitFor("my profile") { shown(main) is PrivateProfileFragment }
            val levels = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.plato_profile_level_recycler)!!
            // As the server counts them (this class's other tests play and win games too).
            val mine = AppRun.server.state.games.values.filter { it.finished && App.me.id in it.seats.values }
            val won = mine.count { g -> g.finishOrder[0].singleOrNull()?.let { g.seats[it] } == App.me.id }
            AppRun.waitFor("the game's stats") {
                rows(levels, 2).map { it as ProfileLevelAdapter.LevelViewHolder }.any {
                    it.gameTitle.text == "Placeholder" && it.gamesPlayed.text == "${mine.size} played" && it.gamesWon.text == "$won won"
                }
            }
            AppRun.waitFor("my score on the game's board, as the profile asked for it") {
                RealmData.openRealm().use { LevelsDAO.findGameStatItem(it, "placeholder")?.takeIf { s -> s.hasBoardId("xp") }?.getBoardScore("xp") } == xp
            }
        }
    }

    /**
     * The developer minimal client: its addresses default to the machine the server setting
     * names; it downloads the bundle from the URL typed in, then plays the game the developer's
     * game server (here a WebSocket server of this test) describes: that server's moves reach the
     * game, and the game's moves reach that server.
     */
    @Test
    fun minimalClientPlaysAGameFromTheDevelopersGameServer() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val root = AppRun.server.httpRoot
        Files.copy(root.resolve("games/standin-placeholder-1.zip"), root.resolve("client.zip"), StandardCopyOption.REPLACE_EXISTING)
        val sessionId = UUID.randomUUID()
        val received = Collections.synchronizedList(ArrayList<JSONObject>())
        val gameServer = AsyncHttpServer()
        gameServer.websocket("/", "ws") { socket, _ ->
            socket.setDataCallback { _, data ->
                val frame = JSONObject(String(data.allByteArray))
                received.add(frame)
                // Identified: the game (2 seats, this client in seat 0); answered: its state, then the other seat's move.
                if (frame.getInt("t") == 13) {
                    socket.send(JSONObject().put("t", 14).put("p", 2).put("x", JSONArray().put(UUID.randomUUID().toString()).put(UUID.randomUUID().toString()))
                            .put("i", sessionId.toString()).put("g", JSONObject()).put("s", 0).put("u", "dev-1").toString())
                } else if (frame.getInt("t") == 15) {
                    socket.send(JSONObject().put("t", 0).put("s", 0).put("d", JSONObject()).toString())
                    socket.send(JSONObject().put("t", 7).put("s", 1).put("d", JSONObject().put("cell", 5)).toString())
                }
            }
        }
        val listening = gameServer.listen(AsyncServer.getDefault(), 0)
        try {
            val minimal = Robolectric.buildActivity(MinimalActivity::class.java).setup().get()
            val gameUrl = minimal.findViewById<TextView>(R.id.uiGameURL)!!
            assertEquals("http://127.0.0.1:9000/client.zip", gameUrl.text.toString())
            gameUrl.text = AppRun.server.httpBase + "/client.zip"
            minimal.findViewById<TextView>(R.id.uiWSURL)!!.text = "http://127.0.0.1:" + listening.localPort
            minimal.findViewById<View>(R.id.uiGameLaunch)!!.performClick()

            AppRun.waitFor("the game in the engine") { App.activeGameViews[sessionId]?.sessionActive == true }
            val sonic = App.activeGameViews[sessionId]!!.thread.sonic
            AppRun.waitFor("the other seat's move in the game") { synchronized(sonic) { sonic.moves.any { it.seat == 1 && it.move?.optInt("cell") == 5 } } }
            sonic.makeMove(JSONObject().put("cell", 2), 0)
            AppRun.waitFor("the game's move at the game server") {
                synchronized(received) { received.any { it.getInt("t") == 6 && it.getJSONObject("d").optInt("cell") == 2 } }
            }
        } finally {
            listening.stop()
        }
    }

    /** The minimal client refuses a URL without "/" ("Invalid URL") and its launch button then takes another URL. */
    @Test
    fun minimalClientLaunchesAgainAfterAnInvalidUrl() {
        val minimal = Robolectric.buildActivity(MinimalActivity::class.java).setup().get()
        minimal.findViewById<TextView>(R.id.uiGameURL)!!.text = "client.zip"
        val launch = minimal.findViewById<View>(R.id.uiGameLaunch)!!
        launch.performClick()
        AppRun.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid URL" }
        assertTrue(launch.isEnabled)
    }

    /**
     * Levels and XP: the level curves come from the server at start; the XP a won game
     * earns (the server's GameStatePacket) shows as a level notification over the screen, and
     * the level it reaches brings confetti.
     */
    @Test
    fun xpOfAWonGameShowsALevelUpWithConfetti() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            val session = playing(main, other)
            running(session)
            AppRun.waitFor("the level curves") { LevelThread.isLevelsReady() }
            // New to the game on the server: 0 XP, level 1 (up to 99).
            AppRun.server.state.user(App.me.id).xp.remove("placeholder")
            finish(session.id, intArrayOf(0), intArrayOf(1))

            AppRun.waitFor("the level notification") { main.findViewById<View>(R.id.level_notification_gain) != null }
            assertEquals(main.getString(R.string.level_notification_gain, 150),
                    main.findViewById<TextView>(R.id.level_notification_gain)!!.text.toString())
            AppRun.waitFor("the confetti of the new level") { main.findViewById<View>(R.id.viewKonfetti) != null }
        }
    }
}
