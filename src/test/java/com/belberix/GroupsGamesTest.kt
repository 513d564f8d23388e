package com.belberix

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belberix.game.type.GameTypeManager
import com.belberix.ui.full.MainActivity
import com.google.android.material.tabs.TabLayout
import com.plato.android.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import plato.lib.common.UUID
import standin.ServerState
import standin.StandInServer
import unnamed.BaseEditDialog

/** Groups and rooms, and games, driven through the screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GroupsGamesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }

        /** Taps a home tab as its user does. */
        fun openTab(main: MainActivity, position: Int) {
            main.findViewById<TabLayout>(R.id.plato_tab_layout)!!.getTabAt(position)!!.view.performClick()
            AppRun.waitFor("tab $position") { true }
        }

        /**
         * A new user on the server who is this app's user's friend; the server sends the app its
         * friend list (Social.sendFriends, now or after the next hello).
         */
        fun friendOnServer(): ServerState.User {
            val state = AppRun.server.state
            val friend = state.user(UUID.randomUUID())
            val me = state.user(App.me.id)
            synchronized(state) {
                me.friends.add(friend.id)
                friend.friends.add(me.id)
            }
            Class.forName("standin.Social").getDeclaredMethod("sendFriends", StandInServer::class.java,
                    ServerState.User::class.java, UUID::class.java).apply { isAccessible = true }
                    .invoke(null, AppRun.server, me, null)
            return friend
        }

        /** Fills one of the app's text dialogs (BaseEditDialog) and confirms it. */
        fun answerTextDialog(text: String) {
            AppRun.waitFor("the dialog") { ShadowDialog.getLatestDialog() is BaseEditDialog && ShadowDialog.getLatestDialog().isShowing }
            val dialog = ShadowDialog.getLatestDialog() as BaseEditDialog
            dialog.inputField.setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppRun.waitFor("the dialog to close") { !dialog.isShowing }
            Thread.sleep(600) // the app shows at most one dialog each 500 ms
        }

        /** Taps the row of this list that shows this text (or the view with this id in it). */
        fun clickRow(list: RecyclerView, text: String, id: Int = View.NO_ID) {
            texts(list)
            fun has(v: View): Boolean = (v is TextView && v.text.toString() == text) ||
                    (v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it)) })
            val row = (0 until list.childCount).map { list.getChildAt(it) }.first { has(it) }
            (if (id == View.NO_ID) row else row.findViewById<View>(id)!!).performClick()
        }

        /** The texts of the views under this one that are shown (laid out first, as the screen draws them). */
        fun texts(view: View): List<String> {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 1080, 4000)
            val out = ArrayList<String>()
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v is TextView) out.add(v.text.toString())
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(view)
            return out
        }
    }

    /** The server's game list (its HTTP blob) shows in the games tab after start. */
    @Test
    fun gamesTabShowsTheServersGames() {
        val main = AppRun.startMain()
        openTab(main, 1)
        AppRun.waitFor("the game list") { GameTypeManager.getLocalGameTypesArray().isNotEmpty() }
        val list = main.findViewById<RecyclerView>(R.id.games_recycler_view)!!
        AppRun.waitFor("the games tab to show the game") { "Placeholder" in texts(list) }
    }

    /**
     * Makes a private group with this friend as its user does: People tab, groups page, the add
     * button, name, description, the friend, create. Returns the group as the server keeps it.
     */
    private fun createGroupOnScreen(main: MainActivity, friend: ServerState.User, name: String): ServerState.Group {
        openTab(main, 2)
        val people = main.findViewById<RecyclerView>(R.id.friends_recycler_view)!!
        AppRun.waitFor("the friend in the friends page") { friend.name in texts(people) }
        main.findViewById<ViewPager>(R.id.plato_home_people_pager)!!.currentItem = 1
        main.findViewById<View>(R.id.floating_action_button)!!.performClick()
        AppRun.waitFor("the create screen") { main.findViewById<View>(R.id.header_create) != null }

        // Create is enabled only once the group has both a name and a description.
        val create = main.findViewById<View>(R.id.header_create)!!
        main.findViewById<View>(R.id.group_name_container)!!.performClick()
        answerTextDialog(name)
        assertFalse(create.isEnabled)
        main.findViewById<View>(R.id.group_description_container)!!.performClick()
        answerTextDialog("Weekly games")
        assertTrue(create.isEnabled)
        val friends = main.findViewById<RecyclerView>(R.id.group_add_member_recycler)!!
        AppRun.waitFor("the friend in the member list") { friend.name in texts(friends) }
        clickRow(friends, friend.name)
        create.performClick()

        val state = AppRun.server.state
        AppRun.waitFor("the group with its member on the server") {
            state.groups.values.any { it.name == name && it.members.keys == setOf(App.me.id, friend.id) }
        }
        return state.groups.values.first { it.name == name }
    }

    /** A private group made with a friend is kept by the server with both members, and listed. */
    @Test
    fun createPrivateGroupWithAFriend() {
        val friend = friendOnServer()
        val main = AppRun.startMain()
        createGroupOnScreen(main, friend, "Chess club")
        val groups = main.findViewById<RecyclerView>(R.id.groups_recycler_view)!!
        AppRun.waitFor("the group in the groups page") { "Chess club" in texts(groups) }
    }

    /** A message sent in a private group's screen is kept in the group on the server. */
    @Test
    fun sendMessageInPrivateGroup() {
        val friend = friendOnServer()
        val main = AppRun.startMain()
        val group = createGroupOnScreen(main, friend, "Go club")
        val groups = main.findViewById<RecyclerView>(R.id.groups_recycler_view)!!
        AppRun.waitFor("the group in the groups page") { "Go club" in texts(groups) }
        clickRow(groups, "Go club")
        AppRun.waitFor("the group screen") { main.findViewById<View>(R.id.plato_button_send) != null }
        main.findViewById<TextView>(R.id.plato_conversation_chat_box)!!.text = "hello group"
        main.findViewById<View>(R.id.plato_button_send)!!.performClick()
        AppRun.waitFor("the message in the group on the server") {
            synchronized(AppRun.server.state) { group.messages.any { it.text == "hello group" && it.from == App.me.id } }
        }
    }

    /** The rooms tab lists the server's rooms; a message sent in one is kept in that room. */
    @Test
    fun roomsTabListsRoomsAndARoomMessageReachesTheServer() {
        val main = AppRun.startMain()
        openTab(main, 3)
        val rooms = main.findViewById<RecyclerView>(R.id.plato_public_groups_list)!!
        AppRun.waitFor("the server's room in the rooms tab") { "Lobby" in texts(rooms) }
        clickRow(rooms, "Lobby")
        AppRun.waitFor("the room screen") { main.findViewById<View>(R.id.plato_button_send) != null }
        val lobby = AppRun.server.state.rooms.values.first { it.name == "Lobby" }
        AppRun.waitFor("the app to follow the room") { synchronized(AppRun.server.state) { App.me.id in lobby.members } }
        main.findViewById<TextView>(R.id.plato_conversation_chat_box)!!.text = "hello room"
        main.findViewById<View>(R.id.plato_button_send)!!.performClick()
        AppRun.waitFor("the message in the room on the server") {
            synchronized(AppRun.server.state) { lobby.messages.any { it.text == "hello room" && it.from == App.me.id } }
        }
    }

    /**
     * A game started with a friend from the games tab (tile, friend) is held by the server
     * as a session with this user in seat 0, and its invitation shows in the friend's conversation.
     */
    @Test
    fun startGameWithAFriend() {
        val friend = friendOnServer()
        val main = AppRun.startMain()
        openTab(main, 2)
        val people = main.findViewById<RecyclerView>(R.id.friends_recycler_view)!!
        AppRun.waitFor("the friend in the friends page") { friend.name in texts(people) }
        openTab(main, 1)
        val games = main.findViewById<RecyclerView>(R.id.games_recycler_view)!!
        AppRun.waitFor("the game in the games tab") { "Placeholder" in texts(games) }
        clickRow(games, "Placeholder", R.id.game_list_item_ripple)
        AppRun.waitFor("the game hub") { main.findViewById<View>(R.id.game_hub_casual_games_container) != null }
        rows(main.findViewById(R.id.game_hub_casual_games_container), 1).single().itemView
                .findViewById<View>(R.id.play_with_friend_clickable_area)!!.performClick()
        AppRun.waitFor("the play-with screen") { main.findViewById<View>(R.id.friends_or_groups_recycler_view) != null }
        val friends = main.findViewById<RecyclerView>(R.id.friends_or_groups_recycler_view)!!
        AppRun.waitFor("the friend in the play-with list") { friend.name in texts(friends) }
        clickRow(friends, friend.name)

        val state = AppRun.server.state
        AppRun.waitFor("the game session on the server") {
            state.games.values.any { it.gameType == "placeholder" && it.seats[0] == App.me.id }
        }
        AppRun.waitFor("the game screen") { main.currentFragmentTag == "GameFragment" }
        openTab(main, 2)
        AppRun.waitFor("the friends page") { friend.name in texts(main.findViewById(R.id.friends_recycler_view)!!) }
        clickRow(main.findViewById(R.id.friends_recycler_view)!!, friend.name, R.id.click_area_view)
        AppRun.waitFor("the conversation screen") { main.findViewById<View>(R.id.conversation_recycler_view) != null }
        val rows = main.findViewById<RecyclerView>(R.id.conversation_recycler_view)!!
        AppRun.waitFor("the invitation row in the conversation") { "Placeholder invitation" in texts(rows) }
        assertTrue("a join offered on the user's own game", main.getString(R.string.plato_join) !in texts(rows))
    }
}
