package com.belberix

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belberix.ui.customview.dialog.ConfirmJoinGameDialog
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.plato.android.R
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Issue 8: a room's Online and Games tabs, with another user in the room. */
@RunWith(RobolectricTestRunner::class)
class RoomTablesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    /** Job 8: a room's Online tab lists another user who follows it; tapping them opens their profile card. */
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

    /** Job 8: a room's Games tab lists a table another user opened; joining it (confirmed) seats the app's user on the server. */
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
}
