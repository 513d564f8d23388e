/*
 * Tests the shop's category pages, equipping and unequipping bought items, a VIP purchase, the
 * privacy settings and a resumed game download under Robolectric. They run against the in-process
 * AppRun.server, whose state each test reads and changes directly. The catalogue is installed once
 * for the class. Before each test every online connection is closed, so the app reconnects and
 * fetches that catalogue again. Views are found through shared helpers such as openShop,
 * openSettings, rows, shown and nextDialog. Tests poll with AppRun.waitFor because the client and
 * the server answer each other asynchronously.
 */
package com.belberix

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belberix.iap.BillingStore
import com.belberix.iap.Catalog
import com.belberix.iap.Inventory
import com.belberix.ui.adapter.PrivateProfileAdapter
import com.belberix.ui.customview.dialog.VipPurchaseDialog
import com.belberix.ui.customview.iap.ShopView
import com.belberix.ui.full.GameFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PrivateProfileFragment
import com.belberix.ui.full.PublicGroupFragment
import com.belberix.ui.full.ShopCategoryFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.plato.android.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import unnamed.EquipItemDialog
import unnamed.PrefsHelper
import unnamed.ThemedSwitch
import unnamed.UnlockLevelsSuccessDialog

/** The shop's pages, equipping, VIP, the privacy settings and a resumed game download. */
@RunWith(RobolectricTestRunner::class)
class ShopSettingsExtrasTest {
    /**
     * Shared catalogue entries, as JSON strings, that the server hands to the app.
     */
    companion object {
        /** Seven chat bubbles for 100 coins each: one more than a shop card's slots. */
        val BUBBLES = (1..7).map {
            """{"sku":${4000 + it},"title":"Bubble $it","description":"A bubble","category":4,"android_relations":"","price":100}"""
        }
        /**
         * Its sku, 7001, is the id the tests pass to openShop and wait for in Catalog. The banners
         * page is expected to list this item alone.
         */
        const val BANNER = """{"sku":7001,"title":"Red banner","description":"A red banner","category":7,""" +
                """"android_relations":"","price":300}"""

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The catalogue is cleared first so that entries left by other test classes sharing
            // AppRun.server do not show up on these pages. ShopPurchasesTest.LEVELS is added next
            // to the bubbles and the banner.
            AppRun.server.state.catalog.apply { clear(); addAll(BUBBLES); add(BANNER); add(ShopPurchasesTest.LEVELS) }
        }
    }

    /** Each test starts from a fresh hello, as the app does after a restart. */
    @Before
    fun freshConnection() {
        // Only connections are dropped. Stored users, coins, inventory and receipts survive
        // between tests, which is why the VIP test compares receipt counts against a value taken
        // first.
        AppRun.server.state.online.values.forEach { it.close() }
    }

    /**
     * The server-side record of the app's user. The !! throws if the app has not yet said hello,
     * so this is only read after startMain.
     */
    private val me get() = AppRun.server.state.users[App.me.id]!!

    /** The titles of the items a ShopCategoryFragment's grid shows (its rows after the wallet). */
    private fun categoryTitles(main: MainActivity): List<String> {
        // Navigation to the page happens asynchronously after the click, so the fragment is polled
        // for before its view is read.
        AppRun.waitFor("the category page") { shown(main) is ShopCategoryFragment }
        val grid = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.category_items_recycler_view)!!
        // Only rows of view type 2 are read. A missing item_title view throws rather than being
        // skipped.
        return rows(grid, 2).map { it.itemView.findViewById<TextView>(R.id.item_title)!!.text.toString() }
    }

    private fun headerTitle(main: MainActivity) =
            shown(main)!!.requireView().findViewById<TextView>(R.id.plato_header_title)!!.text.toString()

    /** A shop card's "all items" opens the category's page with all its items from the server's catalogue. */
    @Test
    fun allItemsOfAShopCategoryOpenItsPage() {
        val main = AppRun.startMain()
        // first throws if no holder has the chat-bubbles category, which fails the test early.
        val bubbles = openShop(main, 7001).categoryViewHolders.first { it.category == ShopView.Category.CHAT_BUBBLES }
        val allItems = bubbles.rootView.findViewById<TextView>(R.id.all_items_button)!!
        // Seven bubbles are one more than the card shows, so the button that leads to the full
        // list has to be visible.
        assertEquals(View.VISIBLE, allItems.visibility)
        allItems.performClick()
        // Compared as sets, so the grid's order is not checked, only that all seven titles appear.
        assertEquals((1..7).map { "Bubble $it" }.toSet(), categoryTitles(main).toSet())
        assertEquals(main.getString(R.string.shop_category_chat_bubbles), headerTitle(main))
    }

    /** The banner on the own profile opens the shop's banners page. */
    @Test
    fun ownProfileBannerOpensTheBannersPage() {
        val main = AppRun.startMain()
        // The catalogue has to hold sku 7001 before the profile is opened, or the banners page
        // would have nothing to list.
        AppRun.waitFor("the catalog") { Catalog.findSkuById(7001) != null }
        main.onViewClicked() // the header avatar opens the own profile
        AppRun.waitFor("the own profile") { main.supportFragmentManager.fragments.any { it is PrivateProfileFragment } }
        val list = main.supportFragmentManager.fragments.first { it is PrivateProfileFragment }
                .requireView().findViewById<RecyclerView>(R.id.plato_profile_level_recycler)!!
        // The header row is the first row whose view type matches the adapter's type at position
        // 0.
        val header = rows(list, list.adapter!!.getItemViewType(0)).first() as PrivateProfileAdapter.HeaderViewHolder
        header.bannerView.performClick()
        // A list equality: the banners page shows the banner and none of the seven bubbles.
        assertEquals(listOf("Red banner"), categoryTitles(main))
        assertEquals(main.getString(R.string.shop_category_banners), headerTitle(main))
    }

    /**
     * "use" on a second bubble while another is in use asks to replace it
     * (EquipItemDialog); confirming swaps them on the server. Then the equipped item's dialog
     * removes it from use.
     */
    @Test
    fun equipSwapsTheItemInUseAndRemoveUnequips() {
        val main = AppRun.startMain()
        // 800 coins at 100 per bubble: buying two leaves 600, so both purchases succeed without
        // the coin shop opening.
        AppRun.server.setCoins(App.me.id, 800)
        AppRun.waitFor("the balance") { Inventory.getCoinsBalance() == 800L }
        val bubbles = openShop(main, 7001).categoryViewHolders.first { it.category == ShopView.Category.CHAT_BUBBLES }
        // The card's six item slots. item() picks the slot whose title matches and throws if the
        // title is not on the card.
        fun item(title: String) = listOf(R.id.item_0, R.id.item_1, R.id.item_2, R.id.item_5, R.id.item_6, R.id.item_7)
                .map { bubbles.rootView.findViewById<View>(it)!! }
                .first { it.findViewById<TextView>(R.id.item_title)!!.text.toString() == title }
        // Buying takes two dialogs. Clicking the item opens its dialog, and its buy button yields
        // the success dialog, which is returned so the caller can press use on it.
        fun buy(title: String): android.app.Dialog {
            val dialog = nextDialog("the dialog of $title") { item(title).performClick() }
            return nextDialog("the purchase's success of $title") { dialog.findViewById<View>(R.id.iap_item_buy_container)!!.performClick() }
        }
        // A server inventory row counts as in use when its first entry is the sku and its fourth
        // entry is 1.
        fun inUse(sku: Long) = me.inventory.any { it[0] == sku && it[3] == 1L }

        // Nothing is in use yet, so using the first bubble equips it directly, without a replace
        // question.
        buy("Bubble 1").findViewById<View>(R.id.iap_item_use_container)!!.performClick()
        // Both sides are checked: the server's inventory row and the client's Inventory.
        AppRun.waitFor("the first bubble in use") { inUse(4001) && Inventory.isEquipped(4001) }

        val second = buy("Bubble 2")
        // With 4001 in use, pressing use on 4002 opens a dialog instead of equipping it at once.
        val swap = nextDialog("the replace question") { second.findViewById<View>(R.id.iap_item_use_container)!!.performClick() }
        assertTrue(swap is EquipItemDialog)
        swap.findViewById<View>(R.id.action_confirm)!!.performClick()
        // The server is waited on first and the app second. Each is polled separately because the
        // two update at different times.
        AppRun.waitFor("the server to swap them") { inUse(4002) && !inUse(4001) }
        AppRun.waitFor("the app to show the swap") { Inventory.isEquipped(4002) && !Inventory.isEquipped(4001) }

        // Clicking an item that is in use opens its dialog again, now offering to remove it.
        val equipped = nextDialog("the in-use item's dialog") { item("Bubble 2").performClick() }
        val remove = equipped.findViewById<View>(R.id.iap_item_remove)!!
        assertEquals(View.VISIBLE, remove.visibility)
        remove.performClick()
        AppRun.waitFor("the server to drop it from use") { !inUse(4002) }
        // The dialog has to close as well, as part of the unequip.
        AppRun.waitFor("the app to show it unequipped") { !Inventory.isEquipped(4002) && !equipped.isShowing }
    }

    /**
     * VIP bought from its offer (a VIP room): unpaid at the store it fails and
     * changes nothing; paid, the receipt reaches the server, the inventory holds VIP and the room opens.
     */
    @Test
    fun vipBoughtFromItsOfferOpensTheVipRoom() {
        val main = AppRun.startMain()
        AppRun.waitFor("the catalog") { Catalog.findUnlimitedLevelSku() != null }
        val rooms = roomsList(main)
        val lobby = AppRun.server.state.rooms.values.first { it.name == "Lobby" }
        // The remote-config default lists Lobby's id as a VIP room. Clicking Lobby then brings up
        // the VIP offer instead of joining. It is set before the click and put back in the finally
        // block.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>("vipRoomList" to lobby.id.toString()))
        try {
            val offer = nextDialog("the VIP offer") { GroupsGamesTest.clickRow(rooms, "Lobby") }
            assertTrue(offer is VipPurchaseDialog)
            val buy = offer.findViewById<View>(R.id.vip_buy_container)!!
            // Receipts persist on the server across tests, so the count is taken now and later
            // receipts are compared against it.
            val receipts = me.receipts.size
            buy.performClick()
            // Runs the main looper's pending work, so the unpaid attempt has finished before its
            // effects are checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(offer.isShowing)
            // An unpaid attempt keeps the offer open, sends no receipt and grants nothing.
            assertEquals(receipts, me.receipts.size)
            assertFalse(Inventory.hasUnlimitedLevels())

            // From here the store treats this product as paid.
            BillingStore.payForTest("com.plato.android.unlimited_levels")
            Thread.sleep(1100) // the offer ignores taps less than a second apart
            val unlocked = nextDialog("the VIP unlocked") { buy.performClick() }
            assertTrue(unlocked is UnlockLevelsSuccessDialog)
            assertFalse(offer.isShowing)
            // Exactly one new receipt has arrived. Its first two entries are the package name and
            // the product id.
            assertEquals(listOf("com.plato.android", "com.plato.android.unlimited_levels"), me.receipts.drop(receipts).single().take(2))
            assertTrue(me.inventory.any { it[0] == 414L })
            assertTrue(Inventory.hasUnlimitedLevels())
            unlocked.dismiss()

            // With VIP held, the same click on Lobby now opens the room instead of the offer.
            GroupsGamesTest.clickRow(rooms, "Lobby")
            AppRun.waitFor("the VIP room to open") { shown(main) is PublicGroupFragment }
        } finally {
            // Runs even when an assertion fails, so later tests do not see Lobby listed as a VIP
            // room.
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>("vipRoomList" to ""))
        }
    }

    /**
     * The privacy screen's profanity-filter and hide-avatars switches are stored
     * and read back; its privacy policy and terms rows open their pages in a browser.
     */
    @Test
    fun privacySwitchesAreStoredAndItsLinksOpenTheirPages() {
        val main = AppRun.startMain()
        // The device has a browser.
        val browser = ComponentName("com.example.browser", "com.example.browser.Browse")
        // Registers an activity with an https ACTION_VIEW filter, so the policy and terms intents
        // have something to resolve to.
        shadowOf(main.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
            })
        }
        fun TextView.isText(res: Int) = text.toString() == main.getString(res)
        // The single ThemedSwitch whose subtree holds a TextView with the given label. single
        // throws if zero or two switches match.
        fun switch(screen: View, res: Int) = screen.all().filterIsInstance<ThemedSwitch>()
                .single { s -> s.all().any { it is TextView && it.isText(res) } }
        var screen = openSettings(main, R.id.plato_settings_privacy_container)
        // The starting values: the profanity filter is on and avatars are not hidden.
        assertTrue(PrefsHelper.isProfanityFilter(main))
        assertFalse(PrefsHelper.isHideFriendAvatars(main))
        switch(screen, R.string.plato_profanity_filter).performClick()
        switch(screen, R.string.plato_hide_friend_invitation_avatars).performClick()
        // One click on each switch is enough to flip the stored preferences at once.
        assertFalse(PrefsHelper.isProfanityFilter(main))
        assertTrue(PrefsHelper.isHideFriendAvatars(main))

        // The screen opened again shows the stored choices.
        main.onBackPressed()
        // Going back and reopening proves the screen reads the stored values, not just the state
        // of its own views.
        AppRun.waitFor("the main settings") { main.findViewById<View>(R.id.plato_settings_privacy_container) != null }
        main.findViewById<View>(R.id.plato_settings_privacy_container)!!.performClick()
        AppRun.waitFor("the privacy screen again") {
            main.findViewById<View>(R.id.plato_container_settings)?.all()?.any { it is ThemedSwitch } == true
        }
        screen = main.findViewById(R.id.plato_container_settings)!!
        // Reads the SwitchCompat nested inside the matched ThemedSwitch; single requires exactly
        // one.
        fun checked(res: Int) = switch(screen, res).all().filterIsInstance<androidx.appcompat.widget.SwitchCompat>().single().isChecked
        assertFalse(checked(R.string.plato_profanity_filter))
        assertTrue(checked(R.string.plato_hide_friend_invitation_avatars))

        fun open(row: Int): Intent {
            screen.all().filterIsInstance<TextView>().first { it.isText(row) }.performClick()
            // nextStartedActivity takes the intent off the queue, so each open() call sees only
            // the activity its own click started.
            return shadowOf(main).nextStartedActivity!!.also { assertEquals(Intent.ACTION_VIEW, it.action) }
        }
        assertEquals(main.getString(R.string.plato_privacy_policy_url), open(R.string.plato_privacy_policy).dataString)
        assertEquals(main.getString(R.string.plato_terms_of_service_url), open(R.string.plato_terms_of_service).dataString)
    }

    /**
     * A game bundle's download cut off midway resumes from where it stopped
     * (DownloadWorker's "Range: bytes=N-"), and the bundle is unpacked.
     */
    @Test
    fun cutOffGameDownloadResumesWhereItStopped() {
        val main = AppRun.startMain()
        // Registers block counts for the data directory, so storage queries made during the
        // download report free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        OtherUser().use { other ->
            val game = placeholderGame()
            // A device that has not got the game yet; the line drops the bundle after 100 bytes.
            LocalData.getGameDirectory(game.revision).deleteRecursively()
            val path = "/games/${game.revision}.zip"
            // The server cuts its next response for this path after 100 bytes.
            AppRun.server.dropNextDownload[path] = 100
            main.startNewGame(game, LocalData.loadIndividual(other.id))
            AppRun.waitFor("the game screen") { shown(main) is GameFragment }
            // A longer 40-second timeout covers both requests and the unpacking.
            AppRun.waitFor("the bundle unpacked", 40000) { File(LocalData.getGameDirectory(game.revision), "game/main.js").exists() }
            // Exactly two requests for the path: the first from byte 0 and, after the cut at 100
            // bytes, a second from byte 100.
            assertEquals(listOf("$path bytes=0-", "$path bytes=100-"), AppRun.server.ranges.filter { it.startsWith(path) })
        }
    }
}
