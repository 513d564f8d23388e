package com.belberix

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belberix.messages.Message
import com.belberix.network.NetworkUtils
import com.belberix.ui.adapter.ConversationsAdapter
import com.belberix.ui.adapter.FriendsAdapter
import com.belberix.ui.customview.dialog.AddFriendAlertDialog
import com.belberix.ui.full.ConversationFragment
import com.belberix.ui.full.ConversationsFragment
import com.belberix.ui.full.FriendInvitationsFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PeopleFragment
import com.plato.android.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import plato.lib.common.UUID
import standin.Requests
import unnamed.FriendInvitationsAdapter
import unnamed.KipMessage
import unnamed.TextNotice
import unnamed.TextPacket

/** Chat with another user and the People tab's friend jobs, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChatPeopleTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    private fun rowOfType(list: RecyclerView, type: Int) = rows(list, type).firstOrNull()

    /** The conversations list's row whose last message ends with text, or null. */
    private fun rowShowing(list: RecyclerView, text: String) = rows(list, ConversationsAdapter.ITEM_VIEW_TYPE_CONVERSATION)
            .map { it as ConversationsAdapter.ConversationViewHolder }.firstOrNull { it.textView.text.endsWith(text) }

    /** The People tab's row of this friend (shown under the name the server gave the user), or null. */
    private fun friendRow(main: MainActivity, id: UUID) =
            rows((shown(main) as? PeopleFragment)?.view?.findViewById(R.id.friends_recycler_view), 3)
                    .map { it as FriendsAdapter.FriendHolder }
                    .firstOrNull { it.nameView.text == AppRun.server.state.users[id]!!.plid }

    /** A text typed in the chat with another user reaches the server, and its row shows it as received. */
    @Test
    fun sendTextToAnotherUser() {
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        main.openConversation(LocalData.loadIndividual(other.id))
        AppRun.waitFor("the chat to open") { shown(main) is ConversationFragment }
        val chat = shown(main) as ConversationFragment
        chat.requireView().findViewById<EditText>(R.id.plato_conversation_chat_box)!!.setText("  hello there ")
        chat.requireView().findViewById<View>(R.id.plato_button_send)!!.performClick()

        AppRun.waitFor("the server to relay the text") {
            AppRun.server.state.pending[other.id].orEmpty().any { it is TextPacket && it.text == "hello there" }
        }
        AppRun.waitFor("the row to show it received by the server") {
            chat.getMessages().singleOrNull()?.status == Message.Status.RECEIVED_BY_SERVER
        }
        assertEquals("hello there", chat.getMessages().single().text)
    }

    /** A text another user sends through the server shows in the conversations list, unread; its row opens the chat. */
    @Test
    fun receiveTextFromAnotherUser() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            other.sendText("hi from afar")
            val rows = (shown(main) as ConversationsFragment).requireView()
                    .findViewById<RecyclerView>(R.id.conversations_recycler_view)!!
            var row: ConversationsAdapter.ConversationViewHolder? = null
            AppRun.waitFor("the list to show it") { row = rowShowing(rows, "hi from afar"); row != null }
            assertEquals(View.VISIBLE, row!!.unreadContainer.visibility)

            row!!.itemView.performClick()
            AppRun.waitFor("the chat to open") { shown(main) is ConversationFragment }
            AppRun.waitFor("the chat to show the text") {
                (shown(main) as ConversationFragment).getMessages().singleOrNull()?.text == "hi from afar"
            }
        }
    }

    /**
     * The People tab's add button asks for a Plato id; an unknown one shows the server's error
     * and lets the user try again; a known one is recorded by the server as a friend request.
     */
    @Test
    fun addFriendByPlatoId() {
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        main.openCreateConversation()
        AppRun.waitFor("the People tab") { shown(main) is PeopleFragment }
        shown(main)!!.requireView().findViewById<View>(R.id.floating_action_button)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AddFriendAlertDialog
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        dialog.inputField.setText("nobody")
        ok.performClick()
        AppRun.waitFor("the error") { ok.text == main.getString(R.string.plato_try_again) }
        assertTrue(dialog.waitingDescription.text.startsWith(main.getString(R.string.plato_friend_request_error)))

        ok.performClick()
        dialog.inputField.setText(other.plid)
        ok.performClick()

        AppRun.waitFor("the server to record the request") { other.invitationsIn.contains(App.me.id) }
        assertTrue(AppRun.server.state.users[App.me.id]!!.invitationsOut.contains(other.id))
        AppRun.waitFor("the dialog to close") { !dialog.isShowing }
    }

    /** A friend request from other, opened as its user finds it: People tab, invitations row, the invitation. */
    private fun openInvitationFrom(main: MainActivity, other: OtherUser): FriendInvitationsAdapter.InvitationToMeViewHolder {
        other.send(TextNotice().apply { text = AppRun.server.state.users[App.me.id]!!.plid })
        main.openCreateConversation()
        AppRun.waitFor("the People tab") { shown(main) is PeopleFragment }
        val friends = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.friends_recycler_view)!!
        var invitations: RecyclerView.ViewHolder? = null
        AppRun.waitFor("the invitations row") { invitations = rowOfType(friends, 1); invitations != null }
        invitations!!.itemView.performClick()
        AppRun.waitFor("the invitations screen") { shown(main) is FriendInvitationsFragment }
        var invitation: RecyclerView.ViewHolder? = null
        AppRun.waitFor("the invitation") { invitation = rowOfType(invitationsList(main), 1); invitation != null }
        return invitation as FriendInvitationsAdapter.InvitationToMeViewHolder
    }

    private fun invitationsList(main: MainActivity) =
            shown(main)!!.requireView().findViewById<RecyclerView>(R.id.friend_invitations_recycler_view)!!

    /** A friend request another user sends is accepted from the invitations screen; both sides are friends. */
    @Test
    fun acceptFriendInvitation() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            openInvitationFrom(main, other).acceptButton.performClick()

            AppRun.waitFor("the server to record the friendship") {
                AppRun.server.state.users[App.me.id]!!.friends.contains(other.id)
            }
            main.navigateBack()
            AppRun.waitFor("the People tab to list the friend") { friendRow(main, other.id) != null }
        }
    }

    /** Declining a friend request offers to block its sender; the server records both, the invitation goes. */
    @Test
    fun declineInvitationAndBlock() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            openInvitationFrom(main, other).declineButton.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            val me = AppRun.server.state.users[App.me.id]!!
            AppRun.waitFor("the server to block the sender") { me.blocked.contains(other.id) }
            AppRun.waitFor("the server to drop the request") { !me.invitationsIn.contains(other.id) }
            AppRun.waitFor("the invitation to leave the list") { rowOfType(invitationsList(main), 1) == null }
        }
    }

    /** A friend removed from the People tab (long press, remove, confirm) is a friend no more, there or on the server. */
    @Test
    fun removeFriend() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            // The app's user asks by Plato id; the other user accepts (KipMessage, as Network.sendChatState builds it).
            NetworkUtils.updateProfileId(AppRun.server.state.users[other.id]!!.plid, {}, {})
            AppRun.waitFor("the request") { AppRun.server.state.users[other.id]!!.invitationsIn.contains(App.me.id) }
            other.send(KipMessage().apply { kipDwordy = Requests.versionId(App.me.id); flag = true; timestamp4 = 1 })
            main.openCreateConversation()
            var row: FriendsAdapter.FriendHolder? = null
            AppRun.waitFor("the People tab to list the friend") { row = friendRow(main, other.id); row != null }

            row!!.clickArea.performLongClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            AppRun.waitFor("the server to end the friendship") {
                !AppRun.server.state.users[App.me.id]!!.friends.contains(other.id)
            }
            AppRun.waitFor("the People tab to drop the friend") { friendRow(main, other.id) == null }
        }
    }
}
