package com.belberix

import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belberix.game.type.GameTypeManager
import com.belberix.rooms.PublicGroup
import com.belberix.ui.adapter.ConversationAdapter
import com.belberix.ui.adapter.ConversationsAdapter
import com.belberix.ui.adapter.GroupGamesAdapter
import com.belberix.ui.adapter.PrivateGroupsAdapter
import com.belberix.ui.full.ConversationFragment
import com.belberix.ui.full.ConversationsFragment
import com.belberix.ui.full.GameFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PrivateGroupFragment
import com.belberix.ui.full.PrivateGroupMemberAddFragment
import com.belberix.ui.full.PublicGroupFragment
import com.belberix.ui.recyclerview.message.GameOverHolder
import com.plato.android.R
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import plato.lib.common.UUID
import standin.Requests
import unnamed.GroupMessage
import unnamed.PublicGroupTablesMessage
import unnamed.MessageAdapter
import unnamed.MoveRequest
import unnamed.TextPacket

/** Games another user starts with the app's user, and private group membership. */
@RunWith(RobolectricTestRunner::class)
class GroupGameFlowTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    /** The other user's move in a game (MoveRequest, as Network.sendJsonPayload builds it). */
    private fun OtherUser.move(sessionId: UUID, move: JSONObject) = send(MoveRequest().apply {
        psessionId = Requests.versionId(sessionId)
        this.move = move.toString().toByteArray()
    })

    /** The list of the menu the screen shows (a ListPopupWindow). */
    private fun menuList(): ListView {
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        fun find(v: View): ListView? = v as? ListView
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(popup.contentView)!!
    }

    private fun menuTitles(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    /** Taps the entry with this title in the shown menu. */
    private fun clickMenu(main: MainActivity, title: Int) {
        val list = menuList()
        val at = menuTitles(list).indexOf(main.getString(title))
        list.performItemClick(null, at, at.toLong())
    }

    /** The conversations list's rows, each bound by the list's adapter as when it scrolls into view. */
    @Suppress("UNCHECKED_CAST")
    private fun conversationRows(main: MainActivity): List<ConversationsAdapter.ConversationViewHolder> {
        val list = (shown(main) as? ConversationsFragment)?.view?.findViewById<RecyclerView>(R.id.conversations_recycler_view)
        val adapter = list?.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return emptyList()
        val type = ConversationsAdapter.ITEM_VIEW_TYPE_CONVERSATION
        return (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == type }
                .map { adapter.onCreateViewHolder(list!!, type).apply { adapter.onBindViewHolder(this, it) } }
                .map { it as ConversationsAdapter.ConversationViewHolder }
    }

    /** Waits for the game list, has the other user invite the app's user, and returns the invitation's row in the conversations list. */
    private fun invitedByOther(main: MainActivity, other: OtherUser, sessionId: UUID): ConversationsAdapter.ConversationViewHolder {
        AppRun.waitFor("the server's game list") { GameTypeManager.getLatestGameType("placeholder") != null }
        other.invite(sessionId)
        var row: ConversationsAdapter.ConversationViewHolder? = null
        AppRun.waitFor("the invitation row") {
            row = conversationRows(main).firstOrNull {
                it.game1Title.text == "Placeholder invitation" && it.game1Buttons.visibility == View.VISIBLE
            }
            row != null
        }
        return row!!
    }

    /** A game invitation from another user shows in the conversations list; joining seats the app's user and opens the game. */
    @Test
    fun acceptGameInvitationFromAnotherUser() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        OtherUser().use { other ->
            val sessionId = UUID.randomUUID()
            invitedByOther(main, other, sessionId).game1Container.performClick()

            val session = AppRun.server.state.games[sessionId]!!
            AppRun.waitFor("the app's user seated on the server") { synchronized(AppRun.server.state) { App.me.id in session.seats.values } }
            assertEquals(other.id, session.seats[0])
            AppRun.waitFor("the game screen") { shown(main) is GameFragment }
            leaveTheGame(main)
        }
    }

    /** Leaves the game screen, so that none of its layout passes runs after the test. */
    private fun leaveTheGame(main: MainActivity) {
        main.navigateBack()
        AppRun.waitFor("the screen under the game") { shown(main) !is GameFragment }
    }

    /** A move the other user makes is relayed by the server to the app's game, whose engine gets it from the mover's seat. */
    @Test
    fun otherUsersMoveReachesTheGame() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        OtherUser().use { other ->
            val sessionId = UUID.randomUUID()
            invitedByOther(main, other, sessionId).game1Container.performClick()
            AppRun.waitFor("the engine to run the downloaded game") { App.gameViews[sessionId]?.thread?.sonic != null }
            val session = AppRun.server.state.games[sessionId]!!
            AppRun.waitFor("the app to follow the game") { synchronized(AppRun.server.state) { App.me.id in session.watchers } }

            other.move(sessionId, JSONObject().put("cell", 7))
            val sonic = App.gameViews[sessionId]!!.thread.sonic
            AppRun.waitFor("the move in the game") { sonic.moves.any { it.move?.optInt("cell") == 7 } }
            assertEquals(0, sonic.moves.first { it.move?.optInt("cell") == 7 }.seat)
            leaveTheGame(main)
        }
    }

    /** A move the other user makes while the app's game screen is closed shows as its row in the chats, the app's user's turn. */
    @Test
    fun otherUsersMoveWithTheGameClosedShowsInTheChats() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        OtherUser().use { other ->
            val sessionId = UUID.randomUUID()
            invitedByOther(main, other, sessionId).game1Container.performClick()
            AppRun.waitFor("the game screen") { shown(main) is GameFragment }
            leaveTheGame(main)

            other.move(sessionId, JSONObject().put("cell", 2))
            AppRun.waitFor("the move's row, the app's user's turn") {
                conversationRows(main).any { it.game1Title.text == "Placeholder" && it.game1Text.text == main.getString(R.string.plato_your_turn) }
            }
        }
    }

    /**
     * Another user who sits at a table the app's user opened in a room is seated in its open
     * game; texts reach each other in the table's chat, the one the room lists for the table.
     * The app's user leaves the table from its chat's menu (confirmed): the app stays connected,
     * and the room's Games tab shows the table with the other player.
     */
    @Test
    fun anotherUserSittingAtTheAppsTableIsSeatedInItsGame() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { other ->
            val lobby = openLobby(main)
            other.follow(lobby)
            val before = state.games.keys.toSet()
            main.startNewGame(placeholderGame(), PublicGroup(lobby.id))
            AppRun.waitFor("the table on the server") { synchronized(state) { lobby.tables.any { it !in before } } }
            val sessionId = synchronized(state) { lobby.tables.first { it !in before } }
            AppRun.waitFor("the game running") { App.gameViews[sessionId]?.sessionActive == true }

            other.sit(lobby, sessionId)
            AppRun.waitFor("the other user in the app's game") { App.gameViews[sessionId]!!.session.players[1]?.id == other.id }

            main.findViewById<EditText>(R.id.plato_chat_box)!!.setText("Welcome to my table")
            main.findViewById<View>(R.id.plato_button_send)!!.performClick()
            AppRun.waitFor("the text at the other user") { other.received.any { it is TextPacket && it.text == "Welcome to my table" } }
            val chat = other.received.filterIsInstance<PublicGroupTablesMessage>().last().getItems().single { App.toUuid(it.psessionId) == sessionId }.groupId
            other.sendText("Thanks, your move first", GroupMessage().apply { id = chat })
            val texts = main.findViewById<RecyclerView>(R.id.game_conversation_recycler_view)!!.adapter as MessageAdapter
            AppRun.waitFor("the reply in the game's chat") { texts.textMessages.any { it.text == "Thanks, your move first" } }
            val table = App.gameViews[sessionId]!!.addressee
            leaveTheGame(main)

            val connection = state.online[App.me.id]
            main.openConversation(table)
            AppRun.waitFor("the table's chat") { shown(main) is ConversationFragment }
            main.findViewById<View>(R.id.plato_button_hamburger)!!.performClick()
            clickMenu(main, R.string.plato_leave_group)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppRun.waitFor("the room's screen") { shown(main) is PublicGroupFragment }
            val games = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.games_recycler_view)!!
            AppRun.waitFor("the table with the other player") {
                (games.adapter as GroupGamesAdapter).getTables().firstOrNull { it.pSessionId == sessionId }
                        ?.seatedPlayers?.map { it.platoId } == listOf(state.user(other.id).plid)
            }
            assertSame(connection, state.online[App.me.id])
        }
    }

    /**
     * When the server ends a game the app's user made with another user (its finish order),
     * the game's row in their conversation becomes the game-over row; its rematch sends a new invitation.
     */
    @Test
    fun gameOverRowOffersRematch() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        OtherUser().use { other ->
            val state = AppRun.server.state
            val before = state.games.keys.toSet()
            val session = startGame(main, other.id)
            assertEquals(App.me.id, session.seats[0])
            other.accept(session.id)
            AppRun.waitFor("the other user seated") { synchronized(state) { other.id in session.seats.values } }

            // The game's rules (the real server's) end it: the other user first.
            GameExtrasTest.finish(session.id, intArrayOf(1), intArrayOf(0))
            AppRun.waitFor("the session finished in the app") { App.activePSessions[session.id]?.isFinished == true }

            main.openConversation(LocalData.loadIndividual(other.id))
            AppRun.waitFor("the chat") { shown(main) is ConversationFragment }
            val list = (shown(main) as ConversationFragment).requireView().findViewById<RecyclerView>(R.id.conversation_recycler_view)!!
            val adapter = list.adapter as ConversationAdapter
            var row: GameOverHolder? = null
            AppRun.waitFor("the game-over row") {
                val at = (0 until adapter.itemCount).firstOrNull { adapter.getItemViewType(it) == 5 }
                row = at?.let { (adapter.onCreateViewHolder(list, 5) as GameOverHolder).apply { adapter.onBindViewHolder(this, it) } }
                row != null
            }
            assertEquals(View.VISIBLE, row!!.rematchButton.visibility)
            row!!.rematchButton.performClick()
            AppRun.waitFor("the new invitation on the server") {
                state.games.values.any { it.id !in before && it.id != session.id && it.seats[0] == App.me.id && it.gameType == "placeholder" }
            }
        }
    }

    /**
     * In a private group another user made with the app's user as a member, the group
     * screen's menu offers what a member's policy allows (add member, not edit group); a friend
     * picked in the add-member screen, and then leaving the group (confirmed), change the group's
     * members on the server.
     */
    @Test
    fun privateGroupMenuAddMemberAndLeave() {
        val friend = GroupsGamesTest.friendOnServer()
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { owner ->
            val groupId = UUID.randomUUID()
            owner.createGroup(groupId, "Bridge club")
            owner.addMember(groupId, App.me.id)
            val group = state.groups[groupId]!!

            GroupsGamesTest.openTab(main, 2)
            main.findViewById<ViewPager>(R.id.plato_home_people_pager)!!.currentItem = 1
            val groups = main.findViewById<RecyclerView>(R.id.groups_recycler_view)!!
            AppRun.waitFor("the group in the groups page") { "Bridge club" in GroupsGamesTest.texts(groups) }
            GroupsGamesTest.clickRow(groups, "Bridge club")
            AppRun.waitFor("the group screen") { shown(main) is PrivateGroupFragment }

            val menu = main.findViewById<View>(R.id.plato_button_menu)!!
            AppRun.waitFor("the member's menu") { menu.performClick(); main.getString(R.string.plato_add_member) in menuTitles(menuList()) }
            assertFalse(main.getString(R.string.private_group_edit_group) in menuTitles(menuList()))
            clickMenu(main, R.string.plato_add_member)
            AppRun.waitFor("the add-member screen") { shown(main) is PrivateGroupMemberAddFragment }
            val friends = main.findViewById<RecyclerView>(R.id.plato_member_list_recycler)!!
            AppRun.waitFor("the friend in the list") { friend.name in GroupsGamesTest.texts(friends) }
            GroupsGamesTest.clickRow(friends, friend.name)
            main.findViewById<View>(R.id.plato_button_select)!!.performClick()
            AppRun.waitFor("the friend in the group on the server") { synchronized(state) { friend.id in group.members } }

            AppRun.waitFor("the group screen again") { shown(main) is PrivateGroupFragment }
            main.findViewById<View>(R.id.plato_button_menu)!!.performClick()
            clickMenu(main, R.string.plato_leave_group)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppRun.waitFor("the app's user out of the group on the server") { synchronized(state) { App.me.id !in group.members } }
        }
    }

    /** A private group invitation from another user shows in the groups page; its accept makes the app's user a member on the server. */
    @Test
    fun acceptPrivateGroupInvitation() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { owner ->
            val groupId = UUID.randomUUID()
            owner.createGroup(groupId, "Chess society")
            owner.inviteToGroup(groupId, App.me.id)
            AppRun.waitFor("the invitation in the conversations list") {
                conversationRows(main).any { it.textView.text.contains("Chess society", ignoreCase = true) }
            }

            GroupsGamesTest.openTab(main, 2)
            main.findViewById<ViewPager>(R.id.plato_home_people_pager)!!.currentItem = 1
            val groups = main.findViewById<RecyclerView>(R.id.groups_recycler_view)!!
            var row: PrivateGroupsAdapter.InvitedGroupHolder? = null
            AppRun.waitFor("the invitation row") {
                val adapter = groups.adapter as PrivateGroupsAdapter?
                val at = adapter?.let { a -> (0 until a.itemCount).firstOrNull { a.getItemViewType(it) == PrivateGroupsAdapter.TYPE_INVITATION } }
                row = at?.let { (adapter.onCreateViewHolder(groups, PrivateGroupsAdapter.TYPE_INVITATION) as PrivateGroupsAdapter.InvitedGroupHolder)
                        .apply { adapter.onBindViewHolder(this, it) } }
                row?.titleView?.text == "Chess society"
            }
            row!!.acceptView.performClick()
            AppRun.waitFor("the app's user a member on the server") { synchronized(state) { App.me.id in state.groups[groupId]!!.members } }
        }
    }
}
