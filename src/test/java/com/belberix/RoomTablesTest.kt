package com.belberix

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belberix.ui.adapter.GroupGamesAdapter
import com.belberix.ui.customview.dialog.ConfirmJoinGameDialog
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.plato.android.R
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.Requests
import unnamed.GroupMemberMessage

/** A room's Online and Games tabs, with another user in the room. */
@RunWith(RobolectricTestRunner::class)
class RoomTablesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    /** A room's Online tab lists another user who follows it; tapping them opens their profile card. */
    @Test
    fun onlineTabListsAnotherFollowerAndOpensTheirCard() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { other ->
            val lobby = state.rooms.values.first { it.name == "Lobby" }
            other.follow(lobby)
            openLobby(main)
            val name = state.user(other.id).name
            val actives = main.findViewById<RecyclerView>(R.id.actives_recycler_view)!!
            AppRun.waitFor("the other user in the online tab") { name in GroupsGamesTest.texts(actives) }
            GroupsGamesTest.clickRow(actives, name)
            AppRun.waitFor("the profile card") { ShadowDialog.getLatestDialog() is ProfileCardDialog && ShadowDialog.getLatestDialog().isShowing }
        }
    }

    /** A room's Games tab lists a table another user opened; joining it (confirmed) seats the app's user on the server. */
    @Test
    fun gamesTabListsAnotherUsersTableAndJoiningSeatsTheUser() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { other ->
            val (lobby, sessionId) = other.openTableInLobby()
            openLobby(main)
            val room = main.supportFragmentManager.findFragmentById(R.id.plato_container_main)!!.requireView()
            val games = room.findViewById<RecyclerView>(R.id.games_recycler_view)!!
            AppRun.waitFor("the table in the games tab") { "Placeholder" in GroupsGamesTest.texts(games) }
            GroupsGamesTest.clickRow(games, "Placeholder", R.id.click_area_view)
            AppRun.waitFor("the confirm dialog") { ShadowDialog.getLatestDialog() is ConfirmJoinGameDialog && ShadowDialog.getLatestDialog().isShowing }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.join_button)!!.performClick()
            val session = state.games[sessionId]!!
            AppRun.waitFor("the app's user seated on the server") { synchronized(state) { App.me.id in session.seats.values } }
        }
    }

    /** A seat left at a room's table, then its game's end, reach the room's Games tab (a player less, then no table). */
    @Test
    fun seatLeftAndGameEndedUpdateTheGamesTab() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            OtherUser().use { second ->
                val (lobby, sessionId) = other.openTableInLobby()
                second.follow(lobby)
                second.sit(lobby, sessionId)
                openLobby(main)
                val games = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.games_recycler_view)!!
                fun table() = (games.adapter as GroupGamesAdapter).getTables().firstOrNull { it.pSessionId == sessionId }
                AppRun.waitFor("the table with two players") { table()?.seatedPlayers?.size == 2 }

                second.send(GroupMemberMessage().apply { group = Requests.versionId(sessionId); who = Requests.versionId(second.id) })
                AppRun.waitFor("the table with one player") { table()?.seatedPlayers?.size == 1 }
                // The game's rules (the real server's) end it.
                GameExtrasTest.finish(sessionId, intArrayOf(0))
                AppRun.waitFor("the table gone from the games tab") { table() == null }
            }
        }
    }
}
