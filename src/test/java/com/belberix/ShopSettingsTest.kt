/*
 * Drives the shop and the settings screens through their views against AppRun.server. It also
 * covers a local chat message and a numeric challenge from the server. The class installs a
 * two-item catalogue once: a 500-coin bubble and a coin pack priced through the store. Before each
 * test every connection is closed, so each test starts from a fresh hello. Checks read the
 * server's stored state, the client's Inventory, DevSettings and PrefsHelper, and Robolectric
 * shadows of dialogs, menus and started activities.
 */
package com.belberix

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belberix.iap.Catalog
import com.belberix.iap.Inventory
import com.belberix.ui.customview.dialog.CoinPurchaseDialog
import com.belberix.ui.customview.dialog.ItemPurchaseDialog
import com.belberix.ui.customview.iap.ShopView
import com.belberix.ui.full.MainActivity
import com.plato.android.R
import java.io.File
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import unnamed.DevSettings
import unnamed.ProductData
import unnamed.SelectableCheckView
import unnamed.ChatTextMessage

/** The shop and the settings screens, driven as their users drive them. */
@RunWith(RobolectricTestRunner::class)
class ShopSettingsTest {
    companion object {
        /** A chat bubble sold for coins (no store id) and a coin pack sold through Google. */
        const val BUBBLE = """{"sku":4001,"title":"Blue bubble","description":"A blue bubble","category":4,""" +
                """"android_relations":"","price":500}"""
        /**
         * Carries a store product id and a price of -1. The coin dialog lists it as its one pack.
         */
        const val COINS = """{"sku":2001,"title":"100 Coins","description":"Some coins","category":2,""" +
                """"android_relations":"com.plato.android.coinss","price":-1}"""

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Clearing first keeps other classes' items out, so the shop shows only these two
            // entries.
            AppRun.server.state.catalog.apply { clear(); add(BUBBLE); add(COINS) }
        }
    }

    /**
     * The app's network and storage outlive a test in this JVM; the server drops the client so
     * that each test starts from a fresh hello (catalog, lists) as the app does after a restart.
     */
    @Before
    fun freshConnection() {
        AppRun.server.state.online.values.forEach { it.close() }
    }

    /**
     * Returns the activity together with the shop, once the shop has loaded sku 4001.
     */
    private fun openShop(): Pair<MainActivity, ShopView> {
        val main = AppRun.startMain()
        return main to openShop(main, 4001)
    }

    @Test
    fun shopTabShowsTheServersCatalogByCategory() {
        val (_, shop) = openShop()
        // Only visible category cards count. Only the bubbles' card is expected to be shown, so
        // the coin pack gets no card of its own.
        val shown = shop.categoryViewHolders.filter { it.rootView.visibility == View.VISIBLE }
        assertEquals(listOf(ShopView.Category.CHAT_BUBBLES), shown.map { it.category })
        val first = shown[0].rootView.findViewById<View>(R.id.item_0)!!
        assertEquals("Blue bubble", first.findViewById<TextView>(R.id.item_title)!!.text.toString())
        // The card shows the catalogue price as plain text.
        assertEquals("500", first.findViewById<TextView>(R.id.item_price_value)!!.text.toString())
    }

    @Test
    fun itemDearerThanTheBalanceIsRefusedAndTheStoreLeavesCoinsUnpaid() {
        val (_, shop) = openShop()
        val bubbles = shop.categoryViewHolders.first { it.category == ShopView.Category.CHAT_BUBBLES }
        val item = nextDialog("the item dialog") { bubbles.rootView.findViewById<View>(R.id.item_0)!!.performClick() }
        assertTrue(item is ItemPurchaseDialog)
        // The balance is 0, so the 500-coin bubble cannot be paid for.
        assertEquals(0L, Inventory.getCoinsBalance())
        // 500 coins wanted, none held: the coin shop opens instead of a purchase.
        val coins = nextDialog("the coin dialog") { item.findViewById<View>(R.id.iap_item_buy_container)!!.performClick() }
        assertTrue(coins is CoinPurchaseDialog)
        // The item dialog closes when the coin dialog takes its place.
        assertTrue(!item.isShowing)
        val list = coins.findViewById<RecyclerView>(R.id.coins_purchase_coin_recycler)!!
        assertEquals(1, list.adapter!!.itemCount)
        // The store has no price for the pack, so its row says billing is unavailable; nothing is
        // bought and no receipt goes to the server.
        list.measure(1000, 2000); list.layout(0, 0, 1000, 2000)
        // The list was measured and laid out on the line above. A RecyclerView has no child views
        // to click until it has laid out its rows.
        val refused = nextDialog("the store's answer") { list.getChildAt(0)!!.performClick() }
        assertEquals(App.context.getString(R.string.plato_iap_billing_disconnected_body),
                refused.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The refused pack adds no coins.
        assertEquals(0L, Inventory.getCoinsBalance())
    }

    @Test
    fun languageChangeRecreatesTheActivityInThatLanguage() {
        val main = AppRun.startMain()
        val screen = openSettings(main, R.id.plato_settings_language_container)
        // The language option is found by its visible label, the single SelectableCheckView
        // containing a TextView reading Français.
        val french = screen.all().filterIsInstance<SelectableCheckView>()
                .first { v -> v.all().any { it is TextView && it.text.toString() == "Français" } }
        french.performClick()
        // The preferred language (French) is offered too; OK keeps it and recreates the activity.
        AppRun.waitFor("the preferred-language question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A recreated activity is a new MainActivity instance, so reference inequality with the
        // first one proves recreation.
        AppRun.waitFor("the activity to be recreated") { App.activityRef.get().let { it is MainActivity && it !== main } }
        // The new activity's first locale carries the chosen language.
        assertEquals("fr", App.activityRef.get()!!.resources.configuration.locales[0].language)
    }

    @Test
    fun developerGateOpensOnlyTheSafeMenuAndLeavesTheServerHost() {
        val main = AppRun.startMain()
        // Taken before the gate, so the test can check that passing the gate leaves the server
        // host as it was.
        val host = DevSettings.getServerHostWithDomain()
        openSettings(main, R.id.plato_settings_about_container)
        val title = main.findViewById<View>(R.id.plato_settings_title)!!
        fun passGate(password: String) {
            val before = ShadowDialog.getLatestDialog()
            // Five taps on the settings title open the password gate.
            repeat(5) { title.performClick() }
            // The latest dialog is compared with the one shown before the taps, so an older dialog
            // is not taken for the gate.
            AppRun.waitFor("the gate") { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
            val gate = ShadowDialog.getLatestDialog() as AlertDialog
            gate.window!!.decorView.all().filterIsInstance<EditText>().single().setText(password)
            gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppRun.waitFor("the gate to close") { !gate.isShowing }
        }
        // A wrong password closes the gate but keeps the developer button GONE.
        passGate("guess")
        assertEquals(View.GONE, main.findViewById<View>(R.id.developer_button)!!.visibility)
        passGate("DEV_GATE_PASSWORD")
        AppRun.waitFor("the developer button") { main.findViewById<View>(R.id.developer_button)?.visibility == View.VISIBLE }
        main.findViewById<View>(R.id.developer_button)!!.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // The menu holds exactly these three items, in this order.
        assertEquals(listOf("Email Logcat", "Email Console", "Email app state"),
                (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertEquals(host, DevSettings.getServerHostWithDomain())
    }

    @Test
    fun bugReportHandsAnEmailWithTheCollectedData() {
        val main = AppRun.startMain()
        AppRun.waitFor("the catalog") { Catalog.findSkuById(4001) != null }
        // The device has a mail app.
        val mail = IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto")
        }
        val mailApp = ComponentName("com.example.mail", "com.example.mail.Compose")
        shadowOf(main.packageManager).apply {
            addActivityIfNotPresent(mailApp)
            addIntentFilterForActivity(mailApp, mail)
        }
        val screen = openSettings(main, R.id.plato_settings_about_container)
        screen.all().filterIsInstance<TextView>().first { it.text.toString() == main.getString(R.string.report_bug) }.performClick()
        // The intent that the report-bug row started.
        val email = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals(listOf("bugs@support.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val attached = email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attachment is served through the file provider's emails path. The file behind it
        // sits in filesDir/emails under the same last path segment.
        assertEquals("content://com.plato.android.fileprovider/emails/${attached.lastPathSegment}", attached.toString())
        val report = File(main.filesDir, "emails/${attached.lastPathSegment}").readText()
        // The report text is the failure message, so a failed check prints what was collected.
        assertTrue(report, report.contains("User info: ${App.me}") && report.contains("Coin balance: 0")
                && report.contains("Items in CHAT_BUBBLE category: 1"))
    }

    @Test
    fun sentMessageIsKeptInLocalStorage() {
        val main = AppRun.startMain()
        // Creates a server record for a new random id with no connection, so the message is held
        // as pending for an offline friend.
        val other = AppRun.server.state.user(plato.lib.common.UUID.random())
        val friend = LocalData.getPlayer(other.id)
        main.openConversation(friend)
        AppRun.waitFor("the conversation") { main.findViewById<View>(R.id.plato_conversation_chat_box) != null }
        main.findViewById<EditText>(R.id.plato_conversation_chat_box)!!.setText("kept for later")
        main.findViewById<View>(R.id.plato_button_send)!!.performClick()
        AppRun.waitFor("the server to keep it for the offline friend") {
            AppRun.server.state.pending[other.id]?.isNotEmpty() == true
        }
        // Read from the app's local storage, not the server, so this checks that the client kept
        // its own sent message.
        val stored = LocalData.readMessages(friend, true, Long.MAX_VALUE, true)
        assertEquals(listOf("kept for later"), stored.map { (it as ChatTextMessage).text })
    }

    @Test
    fun backflushNumberIsFactoredByTheNativeLibrary() {
        AppRun.startMain()
        val p = BigInteger("4294967291")
        val q = BigInteger("4294967279")
        // The server's challenge: a 64-bit product of two primes.
        AppRun.server.deliver(App.me.id, ProductData().apply { product = p.multiply(q).toByteArray() })
        val me = AppRun.server.state.users[App.me.id]!!
        AppRun.waitFor("the client's factors") { me.backflushAnswers.isNotEmpty() }
        // The answer is sorted before comparing, so the client's order does not matter: q,
        // 4294967279, is smaller than p, 4294967291, so the expected list is q then p.
        assertEquals(listOf(q, p), me.backflushAnswers[0].sorted())
    }
}
