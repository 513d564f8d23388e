/*
 * Robolectric tests that drive MainActivity by clicks against the in-process test server
 * (AppRun.server), then check both the server's state and what the app stores or shows. Each test
 * starts the app with AppRun.startMain and creates other users on the server. It reaches screens
 * through the chatMenu, menuEntry and row helpers and polls AppRun.waitFor for every asynchronous
 * result. The catalog is set once for the class, and the server's users and coins stay between
 * tests. Before each test every open connection is dropped, so the app reconnects first.
 */
package com.belberix

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belberix.friends.FriendUtils
import com.belberix.iap.Inventory
import com.belberix.network.NetworkUtils
import com.belberix.ui.adapter.PublicProfileAdapter
import com.belberix.ui.customview.dialog.GiftConfirmationDialog
import com.belberix.ui.customview.iap.ShopView
import com.belberix.ui.full.ConversationFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PreferredLanguageFragment
import com.belberix.ui.full.PublicProfileFragment
import com.belberix.ui.full.SelectFriendFragment
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plato.lib.common.UUID
import standin.Requests
import unnamed.BlockedListFragment
import unnamed.BlockedUsersAdapter
import unnamed.FriendsListAdapter
import unnamed.KipMessage
import unnamed.LanguageRegistry
import unnamed.ProfileLevelAdapter
import unnamed.ReportUserDialog
import unnamed.SerializableMessage

/** Another user's profile, blocking and reporting users, buying and giving shop items, the rooms' language. */
@RunWith(RobolectricTestRunner::class)
class PeopleShopExtrasTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Runs once per class: the catalog is emptied and given this single entry, so the shop
            // lists just one item, which the shop tests reach as item_0.
            AppRun.server.state.catalog.apply { clear(); add(ShopSettingsTest.BUBBLE) }
        }
    }

    /** Each test starts from a fresh hello, as the app does after a restart. */
    @Before
    fun freshConnection() {
        // Closes every connection the server holds online, the app's included, so the app
        // reconnects and sends a new hello before the test acts.
        AppRun.server.state.online.values.forEach { it.close() }
    }

    /** The list's row at position, bound by the list's adapter as when it scrolls into view. */
    @Suppress("UNCHECKED_CAST")
    private fun row(list: RecyclerView, position: Int): RecyclerView.ViewHolder {
        // The adapter's holder type is unknown here, so the unchecked cast lets onCreateViewHolder
        // and onBindViewHolder be called with a plain ViewHolder.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Builds and binds a new holder on each call instead of reading an attached one, so no
        // layout pass is needed and each call reflects the adapter's current data.
        return adapter.onCreateViewHolder(list, adapter.getItemViewType(position)).apply { adapter.onBindViewHolder(this, position) }
    }

    /** Opens the chat with a user and picks an entry of its menu (the hamburger's list popup). */
    private fun chatMenu(main: MainActivity, id: UUID, entry: Int): ConversationFragment {
        // Waits until the locally stored name matches the server's, so the chat is not opened for
        // a profile that has not loaded yet.
        AppRun.waitFor("the user's profile from the server") {
            LocalData.loadIndividual(id).name == AppRun.server.state.users[id]!!.name
        }
        main.openConversation(LocalData.loadIndividual(id))
        AppRun.waitFor("the chat to open") { shown(main) is ConversationFragment }
        val chat = shown(main) as ConversationFragment
        menuEntry(main, chat.requireView().findViewById(R.id.plato_button_hamburger)!!, entry)
        return chat
    }

    /** Opens a hamburger's list popup (ListMenuPopup) and picks the entry with this title. */
    private fun menuEntry(main: MainActivity, hamburger: View, entry: Int) {
        hamburger.performClick()
        // The popup's content is either the ListView itself or a container whose first child is
        // the list.
        val list = shadowOf(main.application).latestPopupWindow.contentView.let {
            it as? ListView ?: (it as android.view.ViewGroup).getChildAt(0) as ListView
        }
        val title = main.getString(entry)
        // Matches the entry by its displayed string; first throws if no entry has this title.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == title }
        // The click is dispatched by position alone, so no row view or id is needed.
        list.performItemClick(null, position, 0)
    }

    /** The chat's "full profile" shows the user's name and XP rows from the server; add friend reaches the server. */
    @Test
    fun publicProfileShowsServerDataAndAddsFriend() {
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        // The server keys XP by game type; the profile's level row shows this key's title, which
        // row 1 is expected to read as "Placeholder".
        other.xp["placeholder"] = 120L
        chatMenu(main, other.id, R.string.profile_card_full_profile)
        AppRun.waitFor("the public profile") { shown(main) is PublicProfileFragment }
        val list = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.public_profile_recycler)!!
        // More than one item means the header at position 0 plus at least one level row.
        AppRun.waitFor("the level rows") { list.adapter!!.itemCount > 1 }
        val header = row(list, 0) as PublicProfileAdapter.ProfileHeaderHolder
        assertEquals(other.name, header.usernameView.text.toString())
        val level = row(list, 1) as ProfileLevelAdapter.LevelViewHolder
        assertEquals("Placeholder", level.gameTitle.text.toString())

        header.addFriendButton.performClick()
        // The friend request counts as arrived once the other user's incoming invitations hold the
        // app's user's id.
        AppRun.waitFor("the server to record the request") { other.invitationsIn.contains(App.me.id) }
    }

    /** The chat menu's report blocks the user; the settings' blocked users list shows them and unblocks. */
    @Test
    fun blockFromChatThenUnblockInSettings() {
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        val me = AppRun.server.state.users[App.me.id]!!
        // nextDialog returns the dialog that the block opens, here the report dialog shown by the
        // chat menu's report entry.
        val report = nextDialog("the report dialog") { chatMenu(main, other.id, R.string.plato_report_title) }
        assertTrue(report is ReportUserDialog)
        report.findViewById<View>(R.id.plato_report_submit)!!.performClick()
        AppRun.waitFor("the server to block the user") { me.blocked.contains(other.id) }
        // The app's local blocked list is looked up by the user's name, not by id.
        AppRun.waitFor("the app to store the blocked list") {
            com.belberix.realm.RealmData.openRealm().use { com.belberix.enemies.BlockedUserUtils.isBlocked(it, other.name) }
        }

        main.onSettingsRequested()
        AppRun.waitFor("the settings") { main.findViewById<View>(R.id.plato_settings_privacy_container) != null }
        main.findViewById<View>(R.id.plato_settings_privacy_container)!!.performClick()
        AppRun.waitFor("the privacy screen") { main.findViewById<View>(R.id.plato_container_settings) != null }
        // all() walks the whole view tree; the blocked users header is found by its text, not by
        // an id.
        main.findViewById<View>(R.id.plato_container_settings)!!.all().filterIsInstance<TextView>()
                .first { it.text.toString() == main.getString(R.string.settings_fragment_blocked_user_header) }.performClick()
        AppRun.waitFor("the blocked users screen") { shown(main) is BlockedListFragment }
        val list = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.plato_settings_blocked_list)!!
        // Rebuilds every row on each call, so polling sees rows appear and disappear; it returns
        // null when no row has that name.
        fun rowOf(name: String) = (0 until list.adapter!!.itemCount).map { row(list, it) as BlockedUsersAdapter.ViewHolder }
                .firstOrNull { it.nameView.text.toString() == name }
        AppRun.waitFor("the blocked user's row") { rowOf(other.name) != null }
        val blocked = rowOf(other.name)!!

        // Tapping the row asks a yes/no question; only its positive button unblocks.
        val unblock = nextDialog("the unblock question") { blocked.itemView.performClick() } as AlertDialog
        unblock.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor("the server to unblock the user") { !me.blocked.contains(other.id) }
        AppRun.waitFor("the list to drop the user") { rowOf(other.name) == null }
    }

    /** The public profile's report (ReportUserDialog, ReportUserPoster) posts the report to the server's HTTP side. */
    @Test
    fun reportFromPublicProfileReachesTheServer() {
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        chatMenu(main, other.id, R.string.profile_card_full_profile)
        AppRun.waitFor("the public profile") { shown(main) is PublicProfileFragment }
        val hamburger = shown(main)!!.requireView().findViewById<View>(R.id.public_profile_hamburger)!!
        val dialog = nextDialog("the report dialog") { menuEntry(main, hamburger, R.string.plato_report_title) }
        dialog.findViewById<android.widget.RadioButton>(R.id.plato_report_reason_cheating)!!.isChecked = true
        dialog.findViewById<View>(R.id.plato_report_submit)!!.performClick()

        // The server's HTTP side saves each uploaded report as a JSON file in this folder.
        val folder = AppRun.server.httpRoot.resolve("users/report")
        var sent: org.json.JSONObject? = null
        AppRun.waitFor("the report upload") {
            // Reads every saved report and keeps the first whose reported plato_id is the other
            // user's name; it stays null until the upload lands.
            sent = folder.toFile().listFiles().orEmpty().map { org.json.JSONObject(it.readText()) }
                    .firstOrNull { it.getJSONObject("reported").getString("plato_id") == other.name }
            sent != null
        }
        val report = sent!!
        assertEquals(App.me.uuid.toString(), report.getJSONObject("reporter").getString("uid"))
        // Reason and source are sent as the enums' ordinals.
        assertEquals(ReportUserPoster.Reason.CHEATING.ordinal, report.getInt("reason"))
        assertEquals(ReportUserPoster.From.ONE_TO_ONE_CHAT.ordinal, report.getInt("from"))
    }

    /** An item bought with enough coins is paid from the server's balance and kept there; "use" equips it. */
    @Test
    fun buyItemWithCoinsThenEquipIt() {
        val main = AppRun.startMain()
        // Sets the balance on the server; the app learns it asynchronously, hence the wait that
        // follows.
        AppRun.server.setCoins(App.me.id, 800)
        AppRun.waitFor("the balance") { Inventory.getCoinsBalance() == 800L }
        val bubbles = openShop(main, 4001).categoryViewHolders.first { it.category == ShopView.Category.CHAT_BUBBLES }
        val item = nextDialog("the item dialog") { bubbles.rootView.findViewById<View>(R.id.item_0)!!.performClick() }
        val success = nextDialog("the purchase's success") { item.findViewById<View>(R.id.iap_item_buy_container)!!.performClick() }
        val me = AppRun.server.state.users[App.me.id]!!
        // 800 before and 300 after means the purchase took 500 coins from the server's balance.
        assertEquals(300L, me.coins)
        // Each inventory entry is an array whose index 0 is the item's id.
        assertEquals(listOf(4001L), me.inventory.map { it[0] })
        AppRun.waitFor("the new balance") { Inventory.getCoinsBalance() == 300L }

        success.findViewById<View>(R.id.iap_item_use_container)!!.performClick()
        // The test reads index 3 of the inventory entry, which turns to 1 once the server has
        // equipped the item.
        AppRun.waitFor("the server to equip it") { me.inventory.single()[3] == 1L }
        AppRun.waitFor("the app to show it equipped") { Inventory.isEquipped(4001) }
    }

    /** The shop's "send as gift" to a friend picked in SelectFriendFragment is paid for and reaches the friend. */
    @Test
    fun giftItemToFriend() {
        val main = AppRun.startMain()
        val friend = OtherUser()
        // The app's user asks by Plato id; the other user accepts (KipMessage), then goes offline.
        NetworkUtils.updateProfileId(AppRun.server.state.users[friend.id]!!.plid, {}, {})
        AppRun.waitFor("the request") { AppRun.server.state.users[friend.id]!!.invitationsIn.contains(App.me.id) }
        friend.send(KipMessage().apply { kipDwordy = Requests.versionId(App.me.id); flag = true; timestamp4 = 1 })
        AppRun.waitFor("the friendship") { FriendUtils.instance.isFriend(LocalData.loadIndividual(friend.id)) }
        // With the friend offline, the server cannot deliver the gift at once and must keep it in
        // the friend's pending queue.
        friend.close()
        AppRun.waitFor("the friend to go offline") { !AppRun.server.state.online.containsKey(friend.id) }
        AppRun.server.setCoins(App.me.id, 800)
        AppRun.waitFor("the balance") { Inventory.getCoinsBalance() == 800L }

        val bubbles = openShop(main, 4001).categoryViewHolders.first { it.category == ShopView.Category.CHAT_BUBBLES }
        val item = nextDialog("the item dialog") { bubbles.rootView.findViewById<View>(R.id.item_0)!!.performClick() }
        item.findViewById<View>(R.id.iap_item_send_as_gift)!!.performClick()
        AppRun.waitFor("the friend picker") { shown(main) is SelectFriendFragment }
        val list = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.select_friend_recycler_view)!!
        AppRun.waitFor("the friend's row") { (list.adapter?.itemCount ?: 0) > 0 }
        // The friend is the only friend row, so position 0 is that friend; tapping it opens the
        // confirmation dialog.
        val confirm = nextDialog("the gift confirmation") { (row(list, 0) as FriendsListAdapter.FriendViewHolder).clickArea.performClick() }
        assertTrue(confirm is GiftConfirmationDialog)
        confirm.findViewById<View>(R.id.send_gift_confirm_button)!!.performClick()

        AppRun.waitFor("the gift to wait for the friend") {
            // The pending queue holds messages for an offline user; the gift shows as a
            // SerializableMessage whose added item is 4001.
            AppRun.server.state.pending[friend.id].orEmpty().any { it is SerializableMessage && it.itemAdded.roomId == 4001L }
        }
        // The gift is paid by the giver: 800 − 500 leaves 300, the same price as buying for
        // oneself.
        assertEquals(300L, AppRun.server.state.users[App.me.id]!!.coins)
        // The item lands in the friend's server inventory even though she is offline.
        assertEquals(listOf(4001L), AppRun.server.state.users[friend.id]!!.inventory.map { it[0] })
        AppRun.waitFor("the new balance") { Inventory.getCoinsBalance() == 300L }
    }

    /**
     * The rooms' preferred language picked in PreferredLanguageFragment is stored; the
     * server learns it from the connection's hello (the rooms list request has no language field).
     */
    @Test
    fun preferredRoomLanguageIsStoredAndSentToTheServer() {
        val main = AppRun.startMain()
        main.openPreferenceLanguage()
        AppRun.waitFor("the language list") { shown(main) is PreferredLanguageFragment }
        val list = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.languages_recycler_view)!!
        val before = LanguageRegistry.getSelectedLanguage(main)
        // Row 0 is the current choice; the next row is another language.
        val picked = LanguageRegistry.languages.first { it.displayedName == row(list, 1).itemView.all()
                .filterIsInstance<TextView>().first().text.toString() }
        // Guards that the tap really changes the choice, so the later equality checks cannot pass
        // on the old value.
        assertTrue(picked.region != before.region)
        row(list, 1).itemView.performClick()
        AppRun.waitFor("the rooms to come back") { shown(main) !is PreferredLanguageFragment }
        assertEquals(picked.region, LanguageRegistry.getSelectedLanguage(main).region)

        // The next connection's hello carries it.
        val me = AppRun.server.state.users[App.me.id]!!
        val old = AppRun.server.state.online[App.me.id]!!
        // Closing the server side of the connection makes the app reconnect and send a new hello.
        old.close()
        // The identity check (!==) requires a new connection object, not the old one still listed.
        AppRun.waitFor("a new connection") { AppRun.server.state.online[App.me.id].let { it != null && it !== old } }
        // The server copies region and language code from the hello into the user's record.
        assertEquals(picked.region, me.region)
        assertEquals(picked.languageCode, me.languageCode)
    }
}
