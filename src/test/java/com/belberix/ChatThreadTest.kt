package com.belberix

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belberix.messages.Message
import com.belberix.network.NetworkUtils
import com.belberix.ui.adapter.ConversationsAdapter
import com.belberix.ui.customview.TypingDotsView
import com.belberix.ui.full.ConversationFragment
import com.belberix.ui.full.ConversationsFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PeopleFragment
import com.plato.android.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import plato.lib.common.UUID
import standin.Requests
import unnamed.ChatMessageViewHolder
import unnamed.ConversationRequest
import unnamed.EmptyMessage
import unnamed.WhoGroupMessage

/** The chat thread's jobs (typing, message options, resend), the conversations list, notifications. */
@RunWith(RobolectricTestRunner::class)
class ChatThreadTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    private fun openChat(main: MainActivity, with: UUID): ConversationFragment {
        main.openConversation(LocalData.loadIndividual(with))
        AppRun.waitFor("the chat to open") { shown(main) is ConversationFragment }
        return shown(main) as ConversationFragment
    }

    /** The typing request as Network.sendAddresseeFlag builds it: the flag (1 typing, 0 not) in its timestamp field. */
    private fun OtherUser.typingToApp(flag: Long) = write(ConversationRequest().apply {
        conversation = EmptyMessage().apply { id = Requests.versionId(App.me.id) }; timestamp = flag
    })

    /** The app's typing notices (flags) the server relayed to this user, in order. */
    private fun OtherUser.typingFromApp() =
        received.filter { it is WhoGroupMessage && App.toUuid(it.who) == App.me.id }.map { (it as WhoGroupMessage).sequence }

    /**
     * The other user's typing shows the dots in the chat, and its stop hides them and ends their
     * animation; typing in the chat box reaches the other user, and so does the stop after a pause.
     */
    @Test
    fun typing() {
        val main = AppRun.startMain()
        // The dots animate without end; Robolectric's unpaused frames would run them to no end at once.
        ShadowChoreographer.setPaused(true)
        try {
            OtherUser().use { other ->
                val chat = openChat(main, other.id)
                val dot = chat.requireView().findViewById<TypingDotsView>(R.id.typing_dots_view)!!
                        .findViewById<View>(R.id.dot_first)!!
                assertEquals(View.INVISIBLE, dot.visibility)
                other.typingToApp(1)
                AppRun.waitFor("the dots") { dot.visibility == View.VISIBLE }
                other.typingToApp(0)
                AppRun.waitFor("the dots to hide") { dot.visibility == View.INVISIBLE }
                // Hidden, the dots stop animating: their fade no longer runs.
                val looper = shadowOf(Looper.getMainLooper())
                looper.idleFor(Duration.ofSeconds(2))
                val alphas = (1..6).map { looper.idleFor(Duration.ofMillis(200)); dot.alpha }
                assertEquals(listOf(alphas[0]), alphas.distinct())

                chat.requireView().findViewById<EditText>(R.id.plato_conversation_chat_box)!!.setText("h")
                AppRun.waitFor("the other user to get the typing notice") { 1L in other.typingFromApp() }
                AppRun.waitFor("the stop after a pause") { other.typingFromApp().let { it.lastIndexOf(0L) > it.indexOf(1L) } }
            }
        } finally {
            ShadowChoreographer.setPaused(false)
        }
    }

    /** The chat's row of a text the app's user sent (view type 9), or null. */
    private fun sentRow(chat: ConversationFragment, text: String) =
            rows(chat.requireView().findViewById(R.id.conversation_recycler_view)!!, 9)
                    .map { it as ChatMessageViewHolder }.firstOrNull { it.textView.text.toString() == text }

    private fun type(chat: ConversationFragment, text: String) {
        chat.requireView().findViewById<EditText>(R.id.plato_conversation_chat_box)!!.setText(text)
        chat.requireView().findViewById<View>(R.id.plato_button_send)!!.performClick()
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** A sent text's options copy it to the clipboard and delete it (confirmed); it stays gone when the chat reopens. */
    @Test
    fun copyAndDeleteMessage() {
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        val chat = openChat(main, other.id)
        type(chat, "keep me")
        type(chat, "delete me")
        AppRun.waitFor("both sent") { chat.getMessages().count { it.status == Message.Status.RECEIVED_BY_SERVER } == 2 }

        sentRow(chat, "delete me")!!.itemView.performLongClick()
        latestAlert().listView.performItemClick(null, 0, 0)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("delete me", clipboard.primaryClip!!.getItemAt(0).text.toString())

        sentRow(chat, "delete me")!!.itemView.performLongClick()
        latestAlert().listView.performItemClick(null, 1, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor("the row to go") { sentRow(chat, "delete me") == null }

        main.navigateBack()
        AppRun.waitFor("the chat to close") { shown(main) !is ConversationFragment }
        val again = openChat(main, other.id)
        AppRun.waitFor("the chat to load its texts") { again.getMessages().isNotEmpty() }
        assertEquals(listOf("keep me"), again.getMessages().map { it.text })
    }

    /** The conversations list's row whose last message ends with text, or null. */
    private fun conversationRow(main: MainActivity, text: String) =
            rows((shown(main) as ConversationsFragment).requireView().findViewById(R.id.conversations_recycler_view)!!,
                    ConversationsAdapter.ITEM_VIEW_TYPE_CONVERSATION)
                    .map { it as ConversationsAdapter.ConversationViewHolder }.firstOrNull { it.textView.text.endsWith(text) }

    /** A conversation long-pressed in the list and deleted leaves the list. */
    @Test
    fun deleteConversation() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            other.sendText("forget this chat")
            var row: ConversationsAdapter.ConversationViewHolder? = null
            AppRun.waitFor("the list to show it") { row = conversationRow(main, "forget this chat"); row != null }
            // The last message is shown after its sender's name as the app has it stored.
            val name = AppRun.server.state.users[other.id]!!.name
            AppRun.waitFor("the sender's name on the row") { conversationRow(main, "$name: forget this chat") != null }
            row!!.itemView.performLongClick()
            latestAlert().listView.performItemClick(null, 0, 0)
            AppRun.waitFor("the conversation to leave the list") { conversationRow(main, "forget this chat") == null }
        }
    }

    /** A text from another user while the app shows another screen posts a notification naming the text. */
    @Test
    fun notificationOnAnotherScreen() {
        val main = AppRun.startMain()
        main.openCreateConversation()
        AppRun.waitFor("the People tab") { shown(main) is PeopleFragment }
        OtherUser().use { other ->
            other.sendText("are you there")
            val notifications = shadowOf(main.getSystemService(NotificationManager::class.java))
            AppRun.waitFor("the notification") {
                notifications.allNotifications.any { shadowOf(it).contentText?.toString() == "are you there" }
            }
            // Tapping it opens the sender's chat.
            val notification = notifications.allNotifications.first { shadowOf(it).contentText?.toString() == "are you there" }
            val tapped = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
            AppRun.waitFor("the sender's chat") { (shown(tapped) as? ConversationFragment)?.addressee?.id == other.id }
        }
    }

    /**
     * A room message sent while the connection is down fails; once connected again, its
     * row's retry (resend popup) sends it, and the server keeps it once.
     */
    @Test
    fun resendFailedMessage() {
        val main = AppRun.startMain()
        val lobby = openLobby(main)

        // The device goes offline: the connection drops and the app waits for a network.
        val connectivity = main.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        AppRun.server.state.online[App.me.id]!!.close()
        AppRun.waitFor("the app to notice") { !NetworkUtils.isConnected() }
        main.findViewById<TextView>(R.id.plato_conversation_chat_box)!!.text = "second try"
        main.findViewById<View>(R.id.plato_button_send)!!.performClick()
        val list = main.findViewById<RecyclerView>(R.id.conversation_recycler_view)!!
        fun row() = rows(list, 9).map { it as ChatMessageViewHolder }.firstOrNull { it.textView.text.toString() == "second try" }
        AppRun.waitFor("the failed row") { row() != null }

        shadowOf(connectivity).setActiveNetworkInfo(network)
        AppRun.waitFor("the connection again") { NetworkUtils.isConnected() && AppRun.server.state.online.containsKey(App.me.id) }
        AppRun.waitFor("the room followed again") { synchronized(AppRun.server.state) { App.me.id in lobby.members } }
        assertTrue(synchronized(AppRun.server.state) { lobby.messages.none { it.text == "second try" } })
        row()!!.getTimeText().performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor("the server to keep it") {
            synchronized(AppRun.server.state) { lobby.messages.any { it.text == "second try" && it.from == App.me.id } }
        }
        Thread.sleep(500)
        AppRun.waitFor("a moment") { true }
        assertEquals(1, synchronized(AppRun.server.state) { lobby.messages.count { it.text == "second try" } })
    }
}
