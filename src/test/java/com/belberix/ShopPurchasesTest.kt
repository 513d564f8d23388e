package com.belberix

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belberix.iap.BillingStore
import com.belberix.iap.Catalog
import com.belberix.network.NetworkUtils
import com.belberix.iap.Inventory
import com.belberix.ui.adapter.ConversationsAdapter
import com.belberix.ui.customview.MoPubBannerContainer
import com.belberix.ui.customview.dialog.AdBlockDialog
import com.belberix.ui.customview.dialog.CoinPurchaseDialog
import com.belberix.ui.customview.dialog.ItemPurchaseDialog
import com.belberix.ui.customview.dialog.UnlimitedLevelsAlertDialog
import com.belberix.ui.customview.iap.MyCollectionView
import com.belberix.ui.customview.iap.ShopView
import com.belberix.ui.full.MainActivity
import com.belberix.ui.recyclerview.nativeAd.NativeAdHolder
import com.belberix.utils.PopupUtils
import com.google.android.material.tabs.TabLayout
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.RewardAdLoadingDialog
import unnamed.UnlockLevelsSuccessDialog
import unnamed.VersionedItemsEvent

/** Store purchases through the billing stand-in, my collection, and the ads. */
@RunWith(RobolectricTestRunner::class)
class ShopPurchasesTest {
    companion object {
        /** A chat bubble for 100 coins, a pack of 100 coins, unlimited levels and the ad block, as the server's catalogue sells them. */
        const val BUBBLE = """{"sku":4001,"title":"Blue bubble","description":"A blue bubble","category":4,""" +
                """"android_relations":"","price":100}"""
        const val COINS = """{"sku":2001,"title":"100 Coins","description":"Some coins","category":2,""" +
                """"android_relations":"com.plato.android.coins100","price":-1}"""
        const val LEVELS = """{"sku":414,"title":"Unlimited levels","description":"All levels","category":5,""" +
                """"android_relations":"com.plato.android.unlimited_levels","price":-1}"""
        /** A chat bubble the server keeps out of the shop (hide_from_shop). */
        const val HIDDEN = """{"sku":4003,"title":"Old bubble","description":"No longer sold","category":4,""" +
                """"android_relations":"","price":50,"effects":[{"effect":{"hide_from_shop":true}}]}"""
        const val AD_BLOCK = """{"sku":504,"title":"No ads","description":"No ads","category":9,""" +
                """"android_relations":"com.plato.android.ad_block","price":-1}"""

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server.state.catalog.apply { clear(); add(BUBBLE); add(COINS); add(LEVELS); add(AD_BLOCK); add(HIDDEN) }
            // The store lists the coin pack (the Play Console's product).
            BillingStore.listForTest("com.plato.android.coins100", 990000, "USD")
        }
    }

    /** Each test starts from a fresh hello, as the app does after a restart. */
    @Before
    fun freshConnection() {
        AppRun.server.state.online.values.forEach { it.close() }
    }

    private fun start(): MainActivity {
        val main = AppRun.startMain()
        AppRun.waitFor("the catalog") { Catalog.findSkuById(504) != null }
        return main
    }

    private val me get() = AppRun.server.state.users[App.me.id]!!

    @Test
    fun coinPackUnpaidFailsThenPaidIsCreditedAndTheItemShowsInMyCollection() {
        val main = start()
        main.findViewById<TabLayout>(R.id.plato_tab_layout)!!.getTabAt(4)!!.select()
        AppRun.waitFor("the shop tab") { main.findViewById<View>(R.id.shop_view) != null }
        val bubbles = main.findViewById<ShopView>(R.id.shop_view)!!.categoryViewHolders.first { it.category == ShopView.Category.CHAT_BUBBLES }
        fun coinDialog(): CoinPurchaseDialog {
            val item = nextDialog("the item dialog") { bubbles.rootView.findViewById<View>(R.id.item_0)!!.performClick() }
            return nextDialog("the coin dialog") { item.findViewById<View>(R.id.iap_item_buy_container)!!.performClick() } as CoinPurchaseDialog
        }
        fun CoinPurchaseDialog.pack(): View {
            val list = findViewById<RecyclerView>(R.id.coins_purchase_coin_recycler)!!
            list.measure(1000, 2000); list.layout(0, 0, 1000, 2000)
            assertEquals("$0.99", list.getChildAt(0)!!.findViewById<TextView>(R.id.item_coin_purchase_button)!!.text.toString())
            return list.getChildAt(0)!!
        }

        // The store answers unpaid: the failure is shown and nothing changes.
        val receipts = me.receipts.size
        val coins = coinDialog()
        val failed = nextDialog("the purchase's failure") { coins.pack().performClick() }
        assertTrue(failed.texts().contains(main.getString(R.string.iap_purchase_failed_title)))
        assertTrue(!coins.isShowing)
        assertEquals(0L, Inventory.getCoinsBalance())
        assertEquals(receipts, me.receipts.size)
        failed.dismiss()

        // Paid: the receipt reaches the server, which credits the pack; with enough coins now,
        // the item's dialog comes back and the item is bought.
        BillingStore.payForTest("com.plato.android.coins100")
        val again = coinDialog()
        val item = nextDialog("the item dialog after the coins") { again.pack().performClick() }
        assertTrue(item is ItemPurchaseDialog)
        assertEquals(listOf("com.plato.android", "com.plato.android.coins100"), me.receipts.drop(receipts).single().take(2))
        assertEquals(100L, Inventory.getCoinsBalance())
        val success = nextDialog("the purchase's success") { item.findViewById<View>(R.id.iap_item_buy_container)!!.performClick() }
        assertEquals("PurchaseSuccessDialog", success.javaClass.simpleName)
        success.dismiss()

        main.showMyCollection()
        AppRun.waitFor("my collection") { main.findViewById<MyCollectionView>(R.id.my_collection_view) != null }
        val shown = main.findViewById<MyCollectionView>(R.id.my_collection_view)!!.all().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(shown.toString(), shown.contains("Blue bubble"))
    }

    @Test
    fun unlimitedLevelsPaidAtTheStoreUnlockTheLevels() {
        val main = start()
        val offer = nextDialog("the unlimited levels offer") { PopupUtils.showUnlimitedLevelsDialog(main) }
        assertTrue(offer is UnlimitedLevelsAlertDialog)
        val buy = offer.findViewById<View>(R.id.unlock_levels_positive_container)!!
        // Unpaid: the offer stays, nothing reaches the server.
        val receipts = me.receipts.size
        buy.performClick()
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(offer.isShowing)
        assertEquals(receipts, me.receipts.size)

        BillingStore.payForTest("com.plato.android.unlimited_levels")
        val unlocked = nextDialog("the levels unlocked") { buy.performClick() }
        assertTrue(unlocked is UnlockLevelsSuccessDialog)
        assertTrue(!offer.isShowing)
        assertTrue(me.inventory.any { it[0] == 414L })
        assertTrue(Inventory.hasUnlimitedLevels())
    }

    @Test
    fun adsLoadNothingAndTheAdBlockItemHidesTheBanners() {
        val main = start()
        // Native ads in the conversations list: with three users' conversations it keeps a row
        // for an ad, which stays empty.
        val others = List(3) { OtherUser() }
        others.forEach { it.sendText("hello") }
        val chats = main.findViewById<RecyclerView>(R.id.conversations_recycler_view)!!
        AppRun.waitFor("the ad's row") { rows(chats, ConversationsAdapter.ITEM_VIEW_TYPE_AD).isNotEmpty() }
        others.forEach { it.close() }
        assertEquals(null, (rows(chats, ConversationsAdapter.ITEM_VIEW_TYPE_AD).single() as NativeAdHolder).adView)

        main.findViewById<TabLayout>(R.id.plato_tab_layout)!!.getTabAt(1)!!.select()
        AppRun.waitFor("the games tab") { main.findViewById<View>(R.id.games_ad_container) != null }
        val banner = main.findViewById<MoPubBannerContainer>(R.id.games_ad_container)!!
        // No banner fills: it stays hidden, with the ad block's close button.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, banner.adView.visibility)
        assertEquals(View.GONE, banner.adCloseButton!!.visibility)

        // The shop's free-coins video (no consent dialog is ready): none loads, so its loading
        // dialog shows and no coins are given.
        main.findViewById<TabLayout>(R.id.plato_tab_layout)!!.getTabAt(4)!!.select()
        AppRun.waitFor("the shop tab") { main.findViewById<View>(R.id.shop_view) != null }
        val watchText = main.getString(R.string.shop_watch_ad_title, main.resources.getInteger(R.integer.reward_video_free_coins).toString())
        val watch = main.findViewById<View>(R.id.shop_view)!!.all().filterIsInstance<TextView>().first { it.text.toString() == watchText }
        val loading = nextDialog("the video's loading") { watch.performClick() }
        assertTrue(loading is RewardAdLoadingDialog)
        assertEquals(me.coins, Inventory.getCoinsBalance())
        loading.dismiss()

        // The ad block, bought at the store, hides the banners. Its offer opens from the banner's
        // close button, shown only over a banner that filled; here its listener is called.
        main.findViewById<TabLayout>(R.id.plato_tab_layout)!!.getTabAt(1)!!.select()
        AppRun.waitFor("the games tab") { main.findViewById<View>(R.id.games_ad_container) != null }
        val games = main.findViewById<MoPubBannerContainer>(R.id.games_ad_container)!!
        BillingStore.payForTest("com.plato.android.ad_block")
        val adBlock = nextDialog("the ad block offer") { games.adCloseButton!!.performClick() }
        assertTrue(adBlock is AdBlockDialog)
        adBlock.findViewById<View>(R.id.ad_block_buy_container)!!.performClick()
        AppRun.waitFor("the banner to go") { games.visibility == View.GONE && !adBlock.isShowing }
        assertTrue(me.inventory.any { it[0] == 504L })
        assertTrue(Inventory.hasActiveItem())
        main.findViewById<TabLayout>(R.id.plato_tab_layout)!!.getTabAt(0)!!.select()
        AppRun.waitFor("the conversations") { main.findViewById<View>(R.id.conversations_recycler_view) != null }
        val list = main.findViewById<RecyclerView>(R.id.conversations_recycler_view)!!
        AppRun.waitFor("the list without the ad's row") { (list.adapter?.itemCount ?: 0) > 0 && rows(list, ConversationsAdapter.ITEM_VIEW_TYPE_AD).isEmpty() }
    }

    /** A hidden SKU: the shop's chat bubbles leave it out, and buying it is refused on the device before any request. */
    @Test
    fun hiddenItemIsNotShownAndItsPurchaseIsRefused() {
        val main = start()
        main.findViewById<TabLayout>(R.id.plato_tab_layout)!!.getTabAt(4)!!.select()
        AppRun.waitFor("the shop tab") { main.findViewById<View>(R.id.shop_view) != null }
        val bubbles = main.findViewById<ShopView>(R.id.shop_view)!!.categoryViewHolders.first { it.category == ShopView.Category.CHAT_BUBBLES }
        assertEquals(listOf(4001L), bubbles.categoryItems.map { it.sku })

        var refused: Long? = null
        NetworkUtils.instance.purchaseSku(Catalog.findSkuById(4003)!!, object : NetworkUtils.PurchaseListener {
            override fun onFailure(code: Long) { refused = code }
            override fun onResult(message: VersionedItemsEvent) {}
        })
        assertEquals(-1L, refused)
        assertTrue(me.inventory.none { it[0] == 4003L })
    }
}
