package com.belberix

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.ui.full.ConversationFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PeopleFragment
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import plato.lib.common.UUID
import standin.Requests
import unnamed.ChatMessageViewHolder
import unnamed.FavoritesAdapter
import unnamed.MessageInvitationViewHolder
import unnamed.ReportUserDialog
import unnamed.TextNotice

/** The favourites row's add item; a chat's resend, invitation rows, group chat menu and profile card. */
@RunWith(RobolectricTestRunner::class)
class ChatThreadExtrasTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    private fun openChat(main: MainActivity, with: UUID): ConversationFragment {
        main.openConversation(LocalData.loadIndividual(with))
        AppRun.waitFor("the chat to open") { (shown(main) as? ConversationFragment)?.addressee?.id == with }
        return shown(main) as ConversationFragment
    }

    private fun chatList(chat: ConversationFragment) = chat.requireView().findViewById<RecyclerView>(R.id.conversation_recycler_view)!!

    /** The chat's invitation row (view type 7), or null. */
    private fun invitationRow(chat: ConversationFragment) = rows(chatList(chat), 7).firstOrNull() as MessageInvitationViewHolder?

    /** The conversations list's favourites row starts with an add item, which opens the People tab. */
    @Test
    fun favoritesAddItemOpensPeople() {
        val main = AppRun.startMain()
        fun addItem() = favorites(main).firstOrNull { it.plusView.visibility == View.VISIBLE }
        var add: FavoritesAdapter.ViewHolder? = null
        AppRun.waitFor("the favourites row's add item") { add = addItem(); add != null }
        assertEquals(main.getString(R.string.plato_add_friend_title), add!!.titleView.text.toString())
        add!!.pictureView.performClick()
        AppRun.waitFor("the People tab") { shown(main) is PeopleFragment }
    }

    /** A friend request shows as an invitation row in the sender's chat; its accept makes both friends on the server. */
    @Test
    fun acceptFriendInvitationInTheChat() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            other.send(TextNotice().apply { text = AppRun.server.state.users[App.me.id]!!.plid })
            val chat = openChat(main, other.id)
            AppRun.waitFor("the invitation row") { invitationRow(chat) != null }
            invitationRow(chat)!!.acceptButton.performClick()
            AppRun.waitFor("the server to record the friendship") {
                AppRun.server.state.users[App.me.id]!!.friends.contains(other.id) &&
                        AppRun.server.state.users[other.id]!!.friends.contains(App.me.id)
            }
            AppRun.waitFor("the invitation row to go") { invitationRow(chat) == null }
        }
    }

    /** A private group invitation shows as an invitation row in the inviter's chat; its accept makes the app's user a member on the server. */
    @Test
    fun acceptPrivateGroupInvitationInTheChat() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { owner ->
            val groupId = UUID.randomUUID()
            owner.createGroup(groupId, "Whist club")
            owner.inviteToGroup(groupId, App.me.id)
            val chat = openChat(main, owner.id)
            AppRun.waitFor("the invitation row") { invitationRow(chat) != null }
            assertTrue(invitationRow(chat)!!.itemView.all().any { it is android.widget.TextView && it.text.contains("WHIST CLUB") })
            invitationRow(chat)!!.acceptButton.performClick()
            AppRun.waitFor("the app's user a member on the server") { synchronized(state) { App.me.id in state.groups[groupId]!!.members } }
            // The invitation is stored until the group list names the group a member's; the chat
            // opened again after that shows the owner's next text and no invitation.
            AppRun.waitFor("the group a member's in the app") {
                com.belberix.realm.RealmData.openRealm().use { com.belberix.rooms.GroupManager.findPrivateGroup(it, groupId.toString()) }
                        ?.status == com.belberix.rooms.PrivateGroup.Status.DEFAULT
            }
            main.navigateBack()
            AppRun.waitFor("the chat to close") { shown(main) !is ConversationFragment }
            owner.sendText("welcome aboard")
            val again = openChat(main, owner.id)
            AppRun.waitFor("the owner's text") { rows(chatList(again), 8).isNotEmpty() }
            assertEquals(null, invitationRow(again))
        }
    }

    /** The chat's menu (a list popup); its entries' titles. */
    private fun openMenu(main: MainActivity): ListView {
        shown(main)!!.requireView().findViewById<View>(R.id.plato_button_hamburger)!!.performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.all().filterIsInstance<ListView>().first()
    }

    private fun ListView.titles() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    private fun pick(main: MainActivity, entry: Int) {
        val menu = openMenu(main)
        val at = menu.titles().indexOf(main.getString(entry))
        assertTrue("${main.getString(entry)} in ${menu.titles()}", at >= 0)
        menu.performItemClick(null, at, 0)
    }

    /**
     * A table another user opened in the Lobby, with the app's user seated; the app's user opens
     * the table's group chat, where the other user's text shows. (Not through the text's
     * notification: InAppNotificationUtil's throttle is shared by the tests of a class.)
     */
    private fun openTableChat(main: MainActivity, other: OtherUser, text: String): UUID {
        val state = AppRun.server.state
        val (_, sessionId) = other.openTableInLobby()
        synchronized(state) { state.games[sessionId]!!.seats[1] = App.me.id }
        main.openConversation(LocalData.loadGroup(sessionId))
        AppRun.waitFor("the table's chat") { (shown(main) as? ConversationFragment)?.addressee?.id == sessionId }
        other.send(unnamed.MessageSendPacket().apply {
            destination = unnamed.GroupMessage().apply { id = Requests.versionId(sessionId) }
            sendTime = System.currentTimeMillis()
            message = text
        })
        val chat = shown(main) as ConversationFragment
        AppRun.waitFor("the other user's text") { rows(chatList(chat), 8).any { (it as ChatMessageViewHolder).textView.text.toString() == text } }
        return sessionId
    }

    /**
     * A room table's group chat menu turns notifications off (confirmed) and on
     * again, each kept by the server; its leave (confirmed) takes the app's user out of the table.
     */
    @Test
    fun tableChatMenuNotificationsAndLeave() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        val me = state.users[App.me.id]!!
        OtherUser().use { other ->
            val sessionId = openTableChat(main, other, "shall we")
            nextDialog("the confirmation") { pick(main, R.string.plato_disable_notifications) }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppRun.waitFor("the server to keep notifications off") { synchronized(state) { me.suppressed.contains(sessionId) } }
            AppRun.waitFor("the app to learn it") { App.favoriteAddressees.any { it.id == sessionId } }
            pick(main, R.string.plato_enable_notifications)
            AppRun.waitFor("the server to turn them on again") { synchronized(state) { !me.suppressed.contains(sessionId) } }
            AppRun.waitFor("the app to learn it") { App.favoriteAddressees.none { it.id == sessionId } }

            val left = main.getString(R.string.plato_leave_group_success, (shown(main) as ConversationFragment).addressee!!.safeName)
            nextDialog("the leave question") { pick(main, R.string.plato_leave_group) }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppRun.waitFor("the app's user out of the table on the server") { synchronized(state) { App.me.id !in state.games[sessionId]!!.seats.values } }
            AppRun.waitFor("the chat to close") { shown(main) !is ConversationFragment }
            AppRun.waitFor("the toast") { ShadowToast.getTextOfLatestToast() == left }
        }
    }

    private fun type(chat: ConversationFragment, text: String) {
        chat.requireView().findViewById<android.widget.EditText>(R.id.plato_conversation_chat_box)!!.setText(text)
        chat.requireView().findViewById<View>(R.id.plato_button_send)!!.performClick()
    }

    /** The chat's rows of a text the app's user sent (view type 9). */
    private fun sentRows(chat: ConversationFragment, text: String) =
            rows(chatList(chat), 9).map { it as ChatMessageViewHolder }.filter { it.textView.text.toString() == text }

    /**
     * A text the server refuses (in a table's chat once the app's user has no seat there)
     * shows the server's error and a failed row; seated again, the row's retry (resend popup,
     * confirmed) sends it, and the table's other player gets it.
     */
    @Test
    fun resendATextTheServerRefused() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { other ->
            val sessionId = openTableChat(main, other, "your move")
            val chat = shown(main) as ConversationFragment
            val table = state.games[sessionId]!!
            val third = state.user(UUID.randomUUID()) // offline: the server keeps what it relays to them
            synchronized(state) { table.seats.remove(1); table.seats[2] = third.id }

            val error = nextDialog("the server's error") { type(chat, "sorry, I was away") }
            assertTrue(error.texts().toString(), "You are not a member of this group" in error.texts())
            error.dismiss()
            AppRun.waitFor("the failed row") {
                chat.getMessages().any { it.text == "sorry, I was away" && it.status == com.belberix.messages.Message.Status.ERROR }
            }
            synchronized(state) { table.seats[1] = App.me.id }
            fun relayed() = state.pending[third.id].orEmpty().count { it is unnamed.TextPacket && it.text == "sorry, I was away" }
            assertEquals(0, relayed())
            val resend = nextDialog("the resend popup") { sentRows(chat, "sorry, I was away").single().getTimeText().performClick() }
            (resend as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppRun.waitFor("the other player to get it") { relayed() == 1 }
        }
    }

    /** Taps the sender's picture beside their text in the chat; returns the profile card it opens. */
    private fun cardFrom(chat: ConversationFragment, text: String): ProfileCardDialog {
        var row: ChatMessageViewHolder? = null
        AppRun.waitFor("the other user's text") {
            row = rows(chatList(chat), 8).map { it as ChatMessageViewHolder }.firstOrNull { it.textView.text.toString() == text }; row != null
        }
        return nextDialog("the profile card") { row!!.getPictureView().performClick() } as ProfileCardDialog
    }

    /** Picks one of the card's options (ProfileCardOptionAdapter rows). */
    private fun ProfileCardDialog.option(title: String) {
        val options = findViewById<RecyclerView>(R.id.plato_profile_card_options_recycler)!!
        AppRun.waitFor("the card's options") { options.adapter != null }
        @Suppress("UNCHECKED_CAST")
        val adapter = options.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val row = (0 until adapter.itemCount).map { adapter.onCreateViewHolder(options, 0).apply { adapter.onBindViewHolder(this, it) } }
                .firstOrNull { it.itemView.all().any { v -> v is android.widget.TextView && v.text.toString() == title } }
        assertTrue("$title among the card's options", row != null)
        row!!.itemView.performClick()
    }

    /**
     * In a chat, the picture beside the other user's text opens their profile card;
     * its add friend reaches the server as a friend request, and its report (submitted) blocks them.
     */
    @Test
    fun profileCardFromAChatAddsFriendAndReports() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { other ->
            other.sendText("look at my card")
            AppRun.waitFor("the other user's profile") { LocalData.loadIndividual(other.id).name == state.users[other.id]!!.name }
            val chat = openChat(main, other.id)
            val card = cardFrom(chat, "look at my card")
            assertEquals(state.users[other.id]!!.plid, card.findViewById<android.widget.TextView>(R.id.profile_username_text_view)!!.text.toString())
            card.option(main.getString(R.string.plato_add_as_friend))
            AppRun.waitFor("the server to record the request") { state.users[other.id]!!.invitationsIn.contains(App.me.id) }

            val report = nextDialog("the report dialog") { cardFrom(chat, "look at my card").option(main.getString(R.string.plato_report_title)) }
            assertTrue(report is ReportUserDialog)
            report.findViewById<View>(R.id.plato_report_submit)!!.performClick()
            AppRun.waitFor("the server to block the user") { state.users[App.me.id]!!.blocked.contains(other.id) }
        }
    }
}
