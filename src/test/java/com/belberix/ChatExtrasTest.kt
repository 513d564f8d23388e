package com.belberix

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belberix.game.type.GameTypeManager
import com.belberix.iap.Catalog
import com.belberix.network.NetworkUtils
import com.belberix.notification.MessagingService
import com.belberix.ui.adapter.ConversationsAdapter
import com.belberix.ui.customview.MoPubBannerContainer
import com.belberix.ui.customview.NewMessagesView
import com.belberix.ui.customview.dialog.GroupExistingGamesDialog
import com.belberix.ui.customview.dialog.ItemPurchaseDialog
import com.belberix.ui.full.ConversationFragment
import com.belberix.ui.full.ConversationsFragment
import com.belberix.ui.full.GameFragment
import com.belberix.ui.full.GamesFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PreferredLanguageFragment
import com.belberix.ui.full.PrivateProfileFragment
import com.belberix.ui.full.PublicGroupsFragment
import com.belberix.ui.full.SettingsFragment
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import plato.lib.common.UUID
import standin.Pools
import standin.Requests
import unnamed.ChatMessageViewHolder
import unnamed.ConversationExistingGamesAdapter
import unnamed.ExtraMessage40
import unnamed.GameChooserView
import unnamed.GiftMessageViewHolder
import unnamed.ConversationExistingGamesDialog
import unnamed.LanguageRegistry
import unnamed.PoolRepository
import unnamed.PoopEmptyMessage

/** The conversations tab's extras, the chat thread's extras, the bot and official accounts, push, the network bar. */
@RunWith(RobolectricTestRunner::class)
class ChatExtrasTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server.state.catalog.apply { clear(); add(ShopSettingsTest.BUBBLE) }
            AppRun.server.state.pools["quick"] = """{"title":"Quick match","gameTypeId":"placeholder","playerLimit":2}"""
        }
    }

    private fun conversations(main: MainActivity) = (shown(main) as? ConversationsFragment)?.view
            ?.findViewById<RecyclerView>(R.id.conversations_recycler_view)

    private fun openChat(main: MainActivity, with: UUID): ConversationFragment {
        main.openConversation(LocalData.loadIndividual(with))
        AppRun.waitFor("the chat to open") { shown(main) is ConversationFragment }
        return shown(main) as ConversationFragment
    }

    /** The chat's back button returns to the conversations list it was opened from, the chat read and closed as back does. */
    @Test
    fun backFromAChatReturnsToTheConversations() {
        val main = AppRun.startMain()
        AppRun.waitFor("the conversations list") { shown(main) is com.belberix.ui.full.ConversationsFragment }
        OtherUser().use { other ->
            other.sendText("are you there")
            AppRun.waitFor("the text unread") { App.activeConversations.values.any { it.addressee.id == other.id && it.unreadCount > 0 } }
            val chat = openChat(main, other.id)
            chat.requireView().findViewById<View>(R.id.plato_button_back)!!.performClick()
            AppRun.waitFor("the conversations list again") { shown(main) is com.belberix.ui.full.ConversationsFragment }
            assertEquals(0, App.activeConversations.getConversation(chat.addressee!!)!!.unreadCount)
            assertFalse(App.connectionStates.containsKey(chat.addressee))
        }
    }

    /** Conversations tab: each hint row opens its target screen (profile, games, rooms, backup, language). */
    @Test
    fun hintsOpenTheirTargets() {
        val main = AppRun.startMain()
        AppRun.waitFor("the user's name") { App.me.name != null }
        val targets = listOf(
                Util.fromHtml(main.getString(R.string.hint_profile, Util.getAddresseeName(App.me, main))).toString() to PrivateProfileFragment::class.java,
                main.getString(R.string.hint_games) to GamesFragment::class.java,
                main.getString(R.string.hint_rooms) to PublicGroupsFragment::class.java,
                main.getString(R.string.register_and_login_in_Settings) to SettingsFragment::class.java,
                Util.fromHtml(main.getString(R.string.hint_preflang,
                        LanguageRegistry.instance.getSelectedLanguage(main).displayedName)).toString() to PreferredLanguageFragment::class.java)
        for ((text, screen) in targets) {
            var hint: ConversationsAdapter.HintViewHolder? = null
            AppRun.waitFor("the hint $text") {
                hint = rows(conversations(main), ConversationsAdapter.ITEM_VIEW_TYPE_HINT)
                        .map { it as ConversationsAdapter.HintViewHolder }.firstOrNull { it.textView.text.toString() == text }
                hint != null
            }
            hint!!.itemView.performClick()
            AppRun.waitFor("${screen.simpleName} from its hint") { screen.isInstance(shown(main)) }
            main.navigateBack()
            AppRun.waitFor("the conversations list") { conversations(main) != null }
        }
    }

    /**
     * Push: the server's token request (ExtraMessage40) makes the app send the device's token,
     * which the server keeps; a new token handed to the messaging service reaches the server too.
     */
    @Test
    fun pushTokenReachesTheServer() {
        AppRun.startMain()
        val me = AppRun.server.state.users[App.me.id]!!
        AppRun.server.deliver(App.me.id, ExtraMessage40())
        AppRun.waitFor("the device's token at the server") { me.pushToken != null }
        val token = com.google.firebase.iid.FirebaseInstanceId.getInstance().instanceId.result!!.token
        assertEquals(token, me.pushToken)

        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("renewed-token")
        AppRun.waitFor("the new token at the server") { me.pushToken == "renewed-token" }
    }

    /** The launcher started as a tapped push notification starts it, with the notification's extras. */
    private fun startFromPush(extras: android.os.Bundle): MainActivity {
        val tap = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.belberix.ui.full.SplashActivity::class.java).putExtras(extras)
        val splash = Robolectric.buildActivity(com.belberix.ui.full.SplashActivity::class.java, tap).setup().get()
        var next: android.content.Intent? = null
        AppRun.waitFor("the splash to go on") { next = shadowOf(splash).nextStartedActivity; next != null }
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /** A tapped push notification opens what it is about: a message's the sender's chat, a friend request's the invitations. */
    @Test
    fun tappedPushNotificationOpensWhatItIsAbout() {
        AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        val message = startFromPush(android.os.Bundle().apply {
            putString("msgType", "1")
            putString("envelop", org.json.JSONObject().put("from_user_id", other.id.toString()).toString())
        })
        AppRun.waitFor("the sender's chat") { (shown(message) as? ConversationFragment)?.addressee?.id == other.id }

        val request = startFromPush(android.os.Bundle().apply { putString("msgType", "25") })
        AppRun.waitFor("the invitations") { shown(request) is com.belberix.ui.full.FriendInvitationsFragment }
    }

    /**
     * The chat's network bar shows "waiting for network" while the device is offline and hides once
     * connected again; the chat's banner place asks for its ad unit and stays hidden with no ad.
     */
    @Test
    fun networkBarFollowsTheConnectionAndTheBannerPlaceStaysEmpty() {
        val main = AppRun.startMain()
        val chat = openChat(main, AppRun.server.state.user(UUID.randomUUID()).id)
        val bar = chat.requireView().findViewById<TextView>(R.id.network_bar)!!
        val banner = chat.requireView().findViewById<MoPubBannerContainer>(R.id.conversation_mo_pub_container)!!
        assertEquals(main.getString(R.string.mopub_banner_unit_private_chat), banner.adView.adUnitId)
        AppRun.waitFor("the ad's answer") { true }
        assertEquals(View.GONE, banner.adView.visibility)
        assertEquals(View.GONE, bar.visibility)

        val connectivity = main.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        AppRun.server.state.online[App.me.id]!!.close()
        AppRun.waitFor("the app to notice") { !NetworkUtils.isConnected() }
        AppRun.waitFor("the network bar", 30000) { bar.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.plato_waiting_network), bar.text.toString())

        shadowOf(connectivity).setActiveNetworkInfo(network)
        AppRun.waitFor("the connection again") { NetworkUtils.isConnected() }
        AppRun.waitFor("the bar to hide", 30000) { bar.visibility == View.GONE }
    }

    /** Opens the chat's menu (the hamburger's list popup); returns its list. */
    private fun openMenu(main: MainActivity, chat: ConversationFragment): ListView {
        chat.requireView().findViewById<View>(R.id.plato_button_hamburger)!!.performClick()
        return shadowOf(main.application).latestPopupWindow.contentView.let {
            it as? ListView ?: (it as android.view.ViewGroup).getChildAt(0) as ListView
        }
    }

    private fun ListView.titles() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    private fun ListView.pick(main: MainActivity, entry: Int) = performItemClick(null, titles().indexOf(main.getString(entry)), 0)

    /**
     * Chat menu of another user: add friend reaches the server as a friend request; notifications
     * off (confirmed) are kept by the server and the entry then offers them on again, which the
     * server also keeps.
     */
    @Test
    fun chatMenuAddsFriendAndTurnsNotificationsOffAndOn() {
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        val me = AppRun.server.state.users[App.me.id]!!
        AppRun.waitFor("the user's profile from the server") { LocalData.loadIndividual(other.id).name == other.name }
        val chat = openChat(main, other.id)

        openMenu(main, chat).pick(main, R.string.plato_add_as_friend)
        AppRun.waitFor("the server to record the request") { other.invitationsIn.contains(App.me.id) }

        val before = ShadowDialog.getLatestDialog()
        openMenu(main, chat).pick(main, R.string.plato_disable_notifications)
        AppRun.waitFor("the confirmation") { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor("the server to keep notifications off") { me.suppressed.contains(other.id) }
        AppRun.waitFor("the app to learn it") { App.favoriteAddressees.any { it.id == other.id } }
        val success = main.getString(R.string.plato_disable_notifications_success, LocalData.loadIndividual(other.id).safeName)
        AppRun.waitFor("the success toast") { ShadowToast.getTextOfLatestToast() == success }

        val menu = openMenu(main, chat)
        assertFalse(main.getString(R.string.plato_disable_notifications) in menu.titles())
        menu.pick(main, R.string.plato_enable_notifications)
        AppRun.waitFor("the server to turn them on again") { !me.suppressed.contains(other.id) }
        AppRun.waitFor("the app to learn it") { App.favoriteAddressees.none { it.id == other.id } }
        assertTrue(main.getString(R.string.plato_disable_notifications) in openMenu(main, chat).titles())
        assertFalse(me.blocked.contains(other.id))
    }

    /** The chat's rows of received texts (view type 8), bound by its adapter. */
    private fun receivedRows(chat: ConversationFragment) =
            rows(chat.requireView().findViewById(R.id.conversation_recycler_view)!!, 8).map { it as ChatMessageViewHolder }

    /**
     * The bot: its first welcome text arrives in its chat, which has no menu and no games or
     * catalog buttons; a text to the bot is answered by the bot ("Say x" says x).
     */
    @Test
    fun botWelcomesAndAnswers() {
        val main = AppRun.startMain()
        val chat = openChat(main, App.platoBot.id)
        val view = chat.requireView()
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.plato_button_hamburger)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.plato_button_games)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.plato_button_catalog)!!.visibility)
        val welcome = main.getString(R.string.platobot_welcome_msg1, App.me.name)
        AppRun.waitFor("the bot's welcome") { receivedRows(chat).any { it.textView.text.toString() == welcome } }

        view.findViewById<TextView>(R.id.plato_conversation_chat_box)!!.text = "Say good game"
        view.findViewById<View>(R.id.plato_button_send)!!.performClick()
        AppRun.waitFor("the bot's answer") { receivedRows(chat).any { it.textView.text.toString() == "good game" } }
    }

    /**
     * The official account: its text shows in the conversations list with the verified mark; its
     * chat has no chat box and no menu, and shows the text's markup rendered with a working link.
     */
    @Test
    fun officialAccountTextShowsRenderedWithoutChatBox() {
        val main = AppRun.startMain()
        OtherUser(App.platoOfficial.id).use { official ->
            official.sendText("<b>Big news</b>: see <a href=\"https://example.com/news\">the news</a>")
            var row: ConversationsAdapter.ConversationViewHolder? = null
            AppRun.waitFor("the official row") {
                row = rows(conversations(main), ConversationsAdapter.ITEM_VIEW_TYPE_CONVERSATION)
                        .map { it as ConversationsAdapter.ConversationViewHolder }
                        .firstOrNull { it.titleView.text.toString() == App.platoOfficial.name }
                row != null
            }
            assertTrue(row!!.titleView.compoundDrawables[2] != null) // the verified mark after the name

            row!!.itemView.performClick()
            AppRun.waitFor("the official chat") { shown(main) is ConversationFragment }
            val chat = shown(main) as ConversationFragment
            assertEquals(View.GONE, chat.requireView().findViewById<View>(R.id.plato_container_conversation_chat_box)!!.visibility)
            assertEquals(View.INVISIBLE, chat.requireView().findViewById<View>(R.id.plato_button_hamburger)!!.visibility)
            var text: TextView? = null
            AppRun.waitFor("the official text") { text = receivedRows(chat).firstOrNull()?.textView; text != null }
            assertEquals("Big news: see the news", text!!.text.toString())
            val link = (text!!.text as android.text.Spanned).getSpans(0, text!!.text.length, android.text.style.URLSpan::class.java).single()
            assertEquals("https://example.com/news", link.url)
            assertTrue(text!!.movementMethod is android.text.method.LinkMovementMethod)
        }
    }

    /**
     * The game screen's new-messages marker: a text from the opponent while the game's chat is
     * closed shows in the overlay (NewMessagesView); a touch on the overlay clears it.
     */
    @Test
    fun gameScreenShowsANewTextInItsOverlay() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        // The overlay fades its texts out; Robolectric's unpaused frames would end that at once.
        ShadowChoreographer.setPaused(true)
        try {
            OtherUser().use { other ->
                startGame(main, other.id)
                AppRun.waitFor("the game screen") { shown(main) is GameFragment }
                val overlay = shown(main)!!.requireView().findViewById<NewMessagesView>(R.id.new_messages_view)!!
                val container = overlay.findViewById<android.view.ViewGroup>(R.id.new_messages_container)!!

                other.sendText("nice move")
                AppRun.waitFor("the text in the overlay") {
                    container.childCount == 1 && container.getChildAt(0).findViewById<TextView>(R.id.message_text_view)!!.text.toString() == "nice move"
                }
                overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
                assertEquals(0, container.childCount)
            }
        } finally {
            ShadowChoreographer.setPaused(false)
        }
    }

    /**
     * The chat's games/catalog chooser: the catalog button shows the shop page, the games button
     * the games; a game with no session with this user starts a new one (the game screen opens
     * and the server has it); the same game then shows as invited and opens the existing-games
     * dialog, whose row (no Join pill: the invitation is the user's own) opens that game.
     */
    @Test
    fun gamesChooserStartsAGameThenTheExistingGamesDialogOpensIt() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        AppRun.waitFor("the server's game list") { GameTypeManager.getLatestGameType("placeholder") != null }
        val chat = openChat(main, other.id)
        fun chooser() = PopupUtils.instance.popupWindow!!.contentView
        chat.requireView().findViewById<View>(R.id.plato_button_catalog)!!.performClick()
        assertEquals(1, chooser().findViewById<ViewPager>(R.id.chooser_pager)!!.currentItem)
        chat.requireView().findViewById<View>(R.id.plato_button_games)!!.performClick()
        assertEquals(0, chooser().findViewById<ViewPager>(R.id.chooser_pager)!!.currentItem)
        fun placeholder() = chooser().findViewById<LinearLayout>(R.id.plato_container_chooser_games_list)!!.getChildAt(0) as GameChooserView
        assertEquals("Placeholder", placeholder().leftTextView.text.toString())
        assertEquals(View.GONE, placeholder().leftStatusView.visibility)

        val games = AppRun.server.state.games.keys.toSet()
        placeholder().gameImageView.performClick()
        AppRun.waitFor("the game on the server") { AppRun.server.state.games.keys.any { it !in games } }
        val session = AppRun.server.state.games.values.first { it.id !in games }
        assertTrue(App.me.id in session.seats.values)
        AppRun.waitFor("the game screen") { shown(main) is GameFragment }
        main.navigateBack()
        AppRun.waitFor("the chat again") { shown(main) is ConversationFragment }

        (shown(main) as ConversationFragment).requireView().findViewById<View>(R.id.plato_button_games)!!.performClick()
        assertEquals(main.getString(R.string.plato_invitation_sent), placeholder().leftStatusView.text.toString())
        Thread.sleep(600) // dialogs open at most once every 500 ms (PopupUtils.showIfNotRecent)
        placeholder().gameImageView.performClick()
        AppRun.waitFor("the existing-games dialog") { ShadowDialog.getLatestDialog() is ConversationExistingGamesDialog && ShadowDialog.getLatestDialog().isShowing }
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.games_recycler_view)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        assertEquals(2, list.adapter!!.itemCount) // the friendly games' header, the game
        assertEquals("no Join on the user's own invitation", View.GONE, (list.findViewHolderForAdapterPosition(1) as ConversationExistingGamesAdapter.GameViewHolder).joinView.visibility)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        AppRun.waitFor("the game screen of that game") { (shown(main) as? GameFragment)?.getPSessionId() == session.id }
    }

    /**
     * A gift another user sends shows in the chat with them as a gift row naming the sender and
     * the item; tapping it opens the item (its purchase dialog).
     */
    @Test
    fun giftFromAnotherUserShowsAsARowThatOpensTheItem() {
        val main = AppRun.startMain()
        AppRun.waitFor("the catalog") { Catalog.findSkuById(4001) != null }
        OtherUser().use { giver ->
            AppRun.server.setCoins(giver.id, 800)
            // The gift as Network.sendUuidPairForResultList builds it: the sku, the recipient.
            giver.send(PoopEmptyMessage().apply { timestamp2 = 4001; sessionId = Requests.versionId(App.me.id) })
            AppRun.waitFor("the server to hand the item over") {
                AppRun.server.state.users[App.me.id]!!.inventory.any { it[0] == 4001L }
            }
            AppRun.waitFor("the giver's profile") { LocalData.loadIndividual(giver.id).name != null }
            val chat = openChat(main, giver.id)
            val list = chat.requireView().findViewById<RecyclerView>(R.id.conversation_recycler_view)!!
            var row: GiftMessageViewHolder? = null
            AppRun.waitFor("the gift row") { row = rows(list, 12).firstOrNull() as GiftMessageViewHolder?; row != null }
            assertEquals(Util.fromHtml(main.getString(R.string.plato_gift_received_message,
                    LocalData.loadIndividual(giver.id).safeName, "Blue bubble")).toString(), row!!.description.text.toString())

            Thread.sleep(600) // dialogs open at most once every 500 ms (PopupUtils.showIfNotRecent)
            val before = ShadowDialog.getLatestDialog()
            row!!.container.performClick()
            AppRun.waitFor("the item's dialog") { ShadowDialog.getLatestDialog().let { it !== before && it is ItemPurchaseDialog && it.isShowing } }
        }
    }

    /** The number of the conversations list's conversation rows (not bound). */
    private fun conversationCount(main: MainActivity) = conversations(main)!!.adapter!!.let { a ->
        (0 until a.itemCount).count { a.getItemViewType(it) == ConversationsAdapter.ITEM_VIEW_TYPE_CONVERSATION }
    }

    /**
     * Conversations tab, load more: after a restart the list holds the ten newest conversations;
     * scrolling to its end (the last row bound) loads the older ones from storage.
     */
    @Test
    fun scrollingToTheEndLoadsOlderConversations() {
        val main = AppRun.startMain()
        val others = (1..12).map { OtherUser() }
        try {
            others.forEachIndexed { i, other ->
                other.sendText("hello $i")
                AppRun.waitFor("conversation $i") { App.activeConversations.keys.any { it.id == other.id } }
                Thread.sleep(5) // each conversation its own creation time
            }
            val total = App.activeConversations.size
            AppRun.waitFor("the list to show them all") { conversationCount(main) == total }

            // The process starts again: the conversations are read from storage, a page at a time.
            App.activeConversations.clear()
            ConversationsAdapter.setCanLoadMore(true)
            App.prepareConversations()
            AppRun.waitFor("the first page") { App.activeConversations.size >= 10 }
            // The bot's welcome messages (App.scheduleBotMessage, on a timer that outlives each test)
            // may add its conversation to the page meanwhile.
            AppRun.waitFor("the list to show the first page") { conversationCount(main) == App.activeConversations.size }
            assertTrue(conversationCount(main) < total)

            val list = conversations(main)!!
            @Suppress("UNCHECKED_CAST")
            val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            val last = adapter.itemCount - 1
            adapter.onBindViewHolder(adapter.onCreateViewHolder(list, adapter.getItemViewType(last)), last)
            AppRun.waitFor("the older conversations") { conversationCount(main) == total }
        } finally {
            others.forEach { it.close() }
        }
    }

    /**
     * Conversations tab, pools: a search that found no match shows a failed-match row; its retry
     * searches the pool again at the server and the row becomes a searching row; that row's
     * remove (confirmed) ends the search at the server and the row goes.
     */
    @Test
    fun failedMatchRowRetriesThenTheSearchingRowIsRemoved() {
        val main = AppRun.startMain()
        AppRun.waitFor("the server's pools") { PoolRepository.instance.getPool("quick") != null }
        AppRun.waitFor("the server's game list") { GameTypeManager.getLatestGameType("placeholder") != null }
        val me = AppRun.server.state.users[App.me.id]!!
        me.searching.add("quick") // searched from the game hub, which this tree does not have
        Pools.matchFailed(AppRun.server, App.me.id, "quick", "No opponent found")
        fun failedRow() = rows(conversations(main), ConversationsAdapter.ITEM_VIEW_TYPE_MATCH_FAILED)
                .firstOrNull() as ConversationsAdapter.MatchFailedViewHolder?
        fun searchingRow() = rows(conversations(main), ConversationsAdapter.ITEM_VIEW_TYPE_POOL_SEARCHING)
                .firstOrNull() as ConversationsAdapter.SearchViewHolder?
        var failed: ConversationsAdapter.MatchFailedViewHolder? = null
        AppRun.waitFor("the failed-match row") { failed = failedRow(); failed != null }
        assertEquals("Placeholder (2)", failed!!.titleView.text.toString())
        assertEquals(main.getString(R.string.plato_match_failed), failed!!.textView.text.toString())

        failed!!.retryButton.performClick()
        AppRun.waitFor("the server to search again") { "quick" in me.searching }
        var searching: ConversationsAdapter.SearchViewHolder? = null
        AppRun.waitFor("the searching row") { searching = searchingRow(); searching != null }
        assertEquals("Placeholder (2)", searching!!.titleView.text.toString())
        assertEquals(null, failedRow())

        Thread.sleep(600) // dialogs open at most once every 500 ms (PopupUtils.showIfNotRecent)
        val before = ShadowDialog.getLatestDialog()
        searching!!.removeContainer.performClick()
        AppRun.waitFor("the confirmation") { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor("the server to end the search") { "quick" !in me.searching }
        AppRun.waitFor("the searching row to go") { searchingRow() == null }
    }

    /**
     * Conversations tab, the online count: the list's header shows the number of users online
     * the server sent with its time at the connection's start; a later connection brings the
     * count anew.
     */
    @Test
    fun onlineCountShowsTheUsersOnline() {
        val main = AppRun.startMain()
        val count = main.findViewById<TextView>(R.id.online_users_text_view)!!
        AppRun.waitFor("the count") { count.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.online_users_dot_icon)!!.visibility)
        val before = count.text.toString().toInt()
        assertTrue(before >= 1)
        OtherUser().use {
            AppRun.server.state.online[App.me.id]!!.close()
            AppRun.waitFor("the new count, the other user with it") { count.text.toString() == (before + 1).toString() }
            assertEquals(AppRun.server.state.online.size, before + 1)
        }
    }

    /**
     * A room's games chooser: a game with tables in the room opens the existing-games dialog
     * (GroupExistingGamesDialog), which lists the table another user opened; its "create new game"
     * opens a new table at the server with the app's user seated.
     */
    @Test
    fun roomChooserListsTheGamesTablesAndOpensANewOne() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { other ->
            val (lobby, _) = other.openTableInLobby()

            openLobby(main)
            val room = shown(main)!!.requireView()
            AppRun.waitFor("the table in the games tab") {
                "Placeholder" in GroupsGamesTest.texts(room.findViewById<RecyclerView>(R.id.games_recycler_view)!!)
            }

            room.findViewById<View>(R.id.plato_button_games)!!.performClick()
            val entry = PopupUtils.instance.popupWindow!!.contentView.all().filterIsInstance<GameChooserView>().first()
            assertEquals("Placeholder", entry.leftTextView.text.toString())
            Thread.sleep(600) // dialogs open at most once every 500 ms (PopupUtils.showIfNotRecent)
            entry.gameImageView.performClick()
            AppRun.waitFor("the existing-games dialog") {
                ShadowDialog.getLatestDialog() is GroupExistingGamesDialog && ShadowDialog.getLatestDialog().isShowing
            }
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(1, dialog.findViewById<RecyclerView>(R.id.games_recycler_view)!!.adapter!!.itemCount)
            val tables = synchronized(state) { lobby.tables.toSet() }
            dialog.findViewById<View>(R.id.create_new_game_text_view)!!.performClick()
            AppRun.waitFor("a new table with the app's user") {
                synchronized(state) { lobby.tables.any { it !in tables && App.me.id in state.games[it]!!.seats.values } }
            }
        }
    }
}
