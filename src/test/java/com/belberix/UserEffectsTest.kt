/*
 * Tests that a shop item in use (an effect) shows on the own profile and on a friend's row, and
 * travels to a friend inside profile messages. befriend makes an OtherUser a friend through the
 * server: the app sends the request, then the friend accepts. friendRow finds that friend's row in
 * the People tab. The catalogue holds only the gold bubble, sku 4002, which both tests buy and
 * equip.
 */
package com.belberix

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belberix.friends.FriendUtils
import com.belberix.iap.Catalog
import com.belberix.iap.Inventory
import com.belberix.network.NetworkUtils
import com.belberix.ui.adapter.FriendsAdapter
import com.belberix.ui.adapter.PrivateProfileAdapter
import com.belberix.ui.customview.iap.ShopView
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PeopleFragment
import com.belberix.ui.full.PrivateProfileFragment
import com.google.android.material.tabs.TabLayout
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import plato.lib.common.UUID
import standin.Requests
import unnamed.EquipItemRequest
import unnamed.KipMessage
import unnamed.PoopEmptyMessage
import unnamed.ProfileMessage
import unnamed.TimestampedMessage

/** Effects: the shop items a user has in use, shown on the user as others and the user see them. */
@RunWith(RobolectricTestRunner::class)
class UserEffectsTest {
    companion object {
        /**
         * The one catalogue entry. Its sku, 4002, is what the effect lists and the pending profile
         * message are compared against.
         */
        const val GOLD = """{"sku":4002,"title":"Gold bubble","description":"A gold bubble","category":4,""" +
                """"android_relations":"","price":500,"image_token":"gold"}"""

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server.state.catalog.apply { clear(); add(GOLD) }
        }
    }

    /** The app's user asks the other user by Plato id; the other user accepts (KipMessage). */
    private fun befriend(friend: OtherUser) {
        // The callbacks are empty. The request's arrival is observed on the server instead.
        NetworkUtils.updateProfileId(AppRun.server.state.users[friend.id]!!.plid, {}, {})
        AppRun.waitFor("the request") { AppRun.server.state.users[friend.id]!!.invitationsIn.contains(App.me.id) }
        friend.send(KipMessage().apply { kipDwordy = Requests.versionId(App.me.id); flag = true; timestamp4 = 1 })
        // The friendship counts once the client's FriendUtils sees the friend's locally loaded
        // record as a friend.
        AppRun.waitFor("the friendship") { FriendUtils.instance.isFriend(LocalData.loadIndividual(friend.id)) }
    }

    /** The People tab's row of this friend (shown under the user's Plato id), or null. */
    private fun friendRow(main: MainActivity, id: UUID) =
            rows((main.supportFragmentManager.findFragmentById(R.id.plato_container_main) as? PeopleFragment)?.view?.findViewById(R.id.friends_recycler_view), 3)
                    .map { it as FriendsAdapter.FriendHolder }
                    .firstOrNull { it.nameView.text == AppRun.server.state.users[id]!!.plid }

    /** A bubble bought in the shop and put in use shows on the own profile, and the friend is sent it. */
    @Test
    fun effectInUseShowsOnTheOwnProfileAndReachesAFriend() {
        val main = AppRun.startMain()
        val friend = OtherUser()
        befriend(friend)
        // The friend goes offline here, so the app's later profile updates are held as pending for
        // them and can be read at the end.
        friend.close()
        AppRun.waitFor("the friend to go offline") { !AppRun.server.state.online.containsKey(friend.id) }
        AppRun.server.setCoins(App.me.id, 800)
        AppRun.waitFor("the balance") { Inventory.getCoinsBalance() == 800L }

        AppRun.waitFor("the catalog") { Catalog.findSkuById(4002) != null }
        // The tab at index 4 is selected, and the test waits for shop_view to appear in it.
        main.findViewById<TabLayout>(R.id.plato_tab_layout)!!.getTabAt(4)!!.select()
        AppRun.waitFor("the shop tab") { main.findViewById<View>(R.id.shop_view) != null }
        val bubbles = main.findViewById<ShopView>(R.id.shop_view)!!.categoryViewHolders.first { it.category == ShopView.Category.CHAT_BUBBLES }
        val item = nextDialog("the item dialog") { bubbles.rootView.findViewById<View>(R.id.item_0)!!.performClick() }
        val success = nextDialog("the purchase's success") { item.findViewById<View>(R.id.iap_item_buy_container)!!.performClick() }
        success.findViewById<View>(R.id.iap_item_use_container)!!.performClick()
        // The client's own effects list holds exactly the gold bubble.
        AppRun.waitFor("the effect on the app's user") { App.me.effects.userEffects.map { it.skuId } == listOf(4002L) }

        main.onViewClicked() // the header avatar opens the own profile
        AppRun.waitFor("the own profile") { main.supportFragmentManager.fragments.any { it is PrivateProfileFragment } }
        val list = main.supportFragmentManager.fragments.first { it is PrivateProfileFragment }
                .requireView().findViewById<RecyclerView>(R.id.plato_profile_level_recycler)!!
        val header = rows(list, list.adapter!!.getItemViewType(0)).first() as PrivateProfileAdapter.HeaderViewHolder
        // The header shows exactly one effect view.
        assertEquals(1, header.effectsLayout.childCount)

        // The last profile message held for the offline friend has to carry the effect's sku.
        val kept = AppRun.server.state.pending[friend.id].orEmpty().filterIsInstance<ProfileMessage>().last()
        assertEquals(listOf(4002L), kept.profile.effects!!.entries.map { it.sku.sequence })
    }

    /** Seen by the friend: the bubble another user bought and put in use shows on their row in the People tab. */
    @Test
    fun friendsEffectInUseShowsOnTheirRow() {
        val main = AppRun.startMain()
        OtherUser().use { friend ->
            befriend(friend)
            AppRun.server.setCoins(friend.id, 800)
            friend.send(PoopEmptyMessage().apply { timestamp2 = 4002 }) // buy with coins
            AppRun.waitFor("the friend's purchase") { AppRun.server.state.users[friend.id]!!.inventory.isNotEmpty() }
            // The friend holds exactly one item after the purchase; single throws otherwise.
            val bought = AppRun.server.state.users[friend.id]!!.inventory.single()
            // The equip request names the bought item by the first three entries of its server
            // inventory row.
            friend.send(EquipItemRequest().apply { item = TimestampedMessage().apply { roomId = bought[0]; userId = bought[1]; sequence = bought[2]; timestamp = 1 } })
            main.openCreateConversation()
            // Polled, since the friend's profile update reaches the app asynchronously.
            AppRun.waitFor("the friend's row to show the bubble") { friendRow(main, friend.id)?.effectsLayout?.childCount == 1 }
        }
    }
}
