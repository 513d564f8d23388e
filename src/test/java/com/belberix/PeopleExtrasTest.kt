package com.belberix

import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belberix.ui.adapter.PrivateProfileAdapter
import android.widget.TextView
import com.belberix.iap.Inventory
import com.belberix.ui.customview.dialog.CoinPurchaseDialog
import com.belberix.ui.customview.iap.WalletView
import com.belberix.ui.adapter.FriendsAdapter
import android.content.DialogInterface
import android.os.Looper
import com.belberix.addressee.Individual
import com.belberix.network.NetworkUtils
import com.belberix.ui.full.ConversationFragment
import com.belberix.ui.full.FriendInvitationsFragment
import com.belberix.utils.NotificationDotsKeeper
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import plato.lib.common.UUID
import unnamed.FriendInvitationsAdapter
import unnamed.NotificationTab
import unnamed.TextNotice
import android.os.Environment
import com.belberix.game.type.GameTypeManager
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.ui.full.GameFragment
import com.belberix.ui.full.PublicProfileFragment
import com.belberix.ui.adapter.PublicProfileAdapter
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowStatFs
import com.belberix.ui.full.AvatarFragment
import com.belberix.ui.full.PeopleFragment
import com.belberix.ui.full.MyCollectionFragment
import com.belberix.ui.full.SettingsFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PrivateProfileFragment
import com.plato.android.R
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AvatarAdapter

/** The own profile's picture and links, the People tab's extras, profiles opened from games and groups. */
@RunWith(RobolectricTestRunner::class)
class PeopleExtrasTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    /** The header avatar opens the own profile; returns its header row, bound by the list's adapter. */
    private fun openOwnProfile(main: MainActivity): PrivateProfileAdapter.HeaderViewHolder {
        main.onViewClicked()
        AppRun.waitFor("the own profile") { shown(main) is PrivateProfileFragment }
        return header(main)
    }

    private fun header(main: MainActivity): PrivateProfileAdapter.HeaderViewHolder {
        val list = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.plato_profile_level_recycler)!!
        return rows(list, list.adapter!!.getItemViewType(0)).first() as PrivateProfileAdapter.HeaderViewHolder
    }

    /** Taps the profile picture and picks one of the picture actions (camera, default, gallery, remove). */
    private fun pictureAction(main: MainActivity, action: Int) {
        Thread.sleep(600)
        header(main).pictureView.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val at = (0 until dialog.listView.adapter.count).first { dialog.listView.adapter.getItem(it) == main.getString(action) }
        dialog.listView.performItemClick(null, at, at.toLong())
    }

    /** A photo taken with the camera (a camera app answers) is cropped, uploaded and set as the picture. */
    @Test
    fun pictureFromTheCameraIsCroppedUploadedAndSet() {
        val main = AppRun.startMain()
        val camera = ComponentName("camera", "camera.Take")
        shadowOf(main.packageManager).apply {
            addActivityIfNotPresent(camera)
            addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        openOwnProfile(main)
        pictureAction(main, R.string.plato_take_picture)
        val capture = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera app writes its photo where the app asked (the FileProvider's file).
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        val photo = java.io.File(main.filesDir, "photos/" + output.lastPathSegment)
        photo.outputStream().use {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The provider's stream of that file (Robolectric's own descriptor streams fail to close
        // on this JDK without --add-opens java.base/java.io).
        shadowOf(main.contentResolver).registerInputStream(output, photo.inputStream())
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null)
        val cropRequest = shadowOf(main).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest.intent).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        shadowOf(main).receiveResult(cropRequest.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        AppRun.waitFor("the new picture") {
            AppRun.server.state.users[App.me.id]!!.pictureToken.let { it != null && it == App.me.pictureToken }
        }
        assert(java.nio.file.Files.isRegularFile(AppRun.server.httpRoot.resolve("profile").resolve(App.me.pictureToken!!)))
    }

    /** Jobs: a default avatar picked in the avatars screen becomes the picture on the server; "remove" then clears it. */
    @Test
    fun defaultAvatarIsSetThenRemoved() {
        val main = AppRun.startMain()
        openOwnProfile(main)
        pictureAction(main, R.string.plato_choose_default_picture)
        AppRun.waitFor("the avatars screen") { shown(main) is AvatarFragment }
        val avatars = shown(main)!!.requireView()
        val list = avatars.findViewById<RecyclerView>(R.id.plato_avatar_recycler)!!
        val select = avatars.findViewById<View>(R.id.plato_avatar_select)!!
        assertEquals(View.GONE, select.visibility)
        GroupsGamesTest.texts(list) // laid out, as on screen: a row's tap reads its position in the list
        (list.findViewHolderForAdapterPosition(3) as AvatarAdapter.AvatarViewHolder).avatarImage.performClick()
        assertEquals(View.VISIBLE, select.visibility)
        select.performClick()

        val me = AppRun.server.state.users[App.me.id]!!
        AppRun.waitFor("the avatar on the server") { me.pictureToken == "user3.png" }
        AppRun.waitFor("the avatar in the app") { App.me.pictureToken == "user3.png" }
        AppRun.waitFor("the own profile again") { shown(main) is PrivateProfileFragment }

        pictureAction(main, R.string.plato_remove_photo)
        AppRun.waitFor("the picture off the server") { me.pictureToken == null }
        AppRun.waitFor("the picture off the app") { App.me.pictureToken == null }
    }

    /** Jobs: the own profile's wallet opens the coin purchase; its collection button the collection; its gear the settings. */
    @Test
    fun ownProfileWalletCollectionAndSettingsLinks() {
        val main = AppRun.startMain()
        AppRun.server.setCoins(App.me.id, 250)
        AppRun.waitFor("the balance") { Inventory.getCoinsBalance() == 250L }
        Thread.sleep(600)
        openOwnProfile(main).walletView.performClick()
        AppRun.waitFor("the coin purchase") { ShadowDialog.getLatestDialog() is CoinPurchaseDialog && ShadowDialog.getLatestDialog().isShowing }
        val coins = ShadowDialog.getLatestDialog()
        assertEquals("250", coins.findViewById<WalletView>(R.id.coins_purchase_wallet_view)!!
                .findViewById<TextView>(R.id.wallet_view_balance)!!.text.toString())
        coins.dismiss()

        header(main).actionButton.performClick()
        AppRun.waitFor("the collection") { shown(main) is MyCollectionFragment }
        main.navigateBack()
        AppRun.waitFor("the own profile again") { shown(main) is PrivateProfileFragment }
        shown(main)!!.requireView().findViewById<View>(R.id.profile_settings_button)!!.performClick()
        AppRun.waitFor("the settings") { shown(main) is SettingsFragment }
    }

    /** The own profile's wallet shows the new coin balance the server sends while the profile is open. */
    @Test
    fun ownProfileWalletShowsTheNewBalance() {
        val main = AppRun.startMain()
        openOwnProfile(main)
        val list = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.plato_profile_level_recycler)!!
        // The header as the list shows it (laid out), not one bound anew.
        fun shownBalance() = GroupsGamesTest.texts(list).let {
            (list.findViewHolderForAdapterPosition(0) as PrivateProfileAdapter.HeaderViewHolder)
                    .walletView.findViewById<TextView>(R.id.wallet_view_balance)!!.text.toString()
        }
        AppRun.waitFor("the balance in the wallet") { shownBalance() == Inventory.getCoinsBalance().toString() }
        AppRun.server.setCoins(App.me.id, 420)
        AppRun.waitFor("the new balance in the wallet") { shownBalance() == "420" }
    }

    private fun install(main: MainActivity, app: ComponentName, filter: IntentFilter) = shadowOf(main.packageManager).apply {
        addActivityIfNotPresent(app)
        addIntentFilterForActivity(app, filter)
    }

    /** Jobs: the People tab's share button shares the server's invitation text; an app's button launches that app. */
    @Test
    fun peopleTabShareAndInviteButtons() {
        val main = AppRun.startMain()
        install(main, ComponentName("messenger", "messenger.Share"),
                IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        install(main, ComponentName("com.whatsapp", "com.whatsapp.Main"),
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        main.openCreateConversation()
        AppRun.waitFor("the People tab") { shown(main) is PeopleFragment }
        val friends = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.friends_recycler_view)!!
        var apps: FriendsAdapter.AppsHolder? = null
        AppRun.waitFor("the apps row") { apps = rows(friends, 2).firstOrNull() as FriendsAdapter.AppsHolder?; apps != null }

        apps!!.shareView.performClick()
        var chooser: Intent? = null
        AppRun.waitFor("the share chooser") { chooser = shadowOf(main).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Play with me! My id is " + AppRun.server.state.users[App.me.id]!!.plid,
                share.getStringExtra(Intent.EXTRA_TEXT))

        apps!!.whatsAppView.performClick()
        assertEquals("com.whatsapp", shadowOf(main).nextStartedActivity.component!!.packageName)
    }

    /** The People tab's friends list, once its rows are set. */
    private fun friendsList(main: MainActivity): RecyclerView {
        main.openCreateConversation()
        AppRun.waitFor("the People tab") { (shown(main) as? PeopleFragment)?.view?.findViewById<RecyclerView>(R.id.friends_recycler_view)?.adapter != null }
        return shown(main)!!.requireView().findViewById(R.id.friends_recycler_view)!!
    }

    /** Opens the friend invitations screen from the People tab's invitations row. */
    private fun openInvitations(main: MainActivity): RecyclerView {
        val friends = friendsList(main)
        AppRun.waitFor("the invitations row") { rows(friends, 1).isNotEmpty() }
        rows(friends, 1).first().itemView.performClick()
        AppRun.waitFor("the invitations screen") { shown(main) is FriendInvitationsFragment }
        return shown(main)!!.requireView().findViewById(R.id.friend_invitations_recycler_view)!!
    }

    /**
     * A friend request arriving puts a dot on the People tab's friends page and on the home
     * tab; the dot is kept (NotificationDotsKeeper) while the page is away and goes once the
     * request is answered.
     */
    @Test
    fun tabDotsFollowFriendRequests() {
        val main = AppRun.startMain()
        val friends = friendsList(main)
        val tabs = shown(main)!!.requireView().findViewById<TabLayout>(R.id.plato_home_people_tabLayout)!!
        val friendsDot = tabs.getTabAt(0)!!.customView as NotificationTab
        val home = main.findViewById<TabLayout>(R.id.plato_tab_layout)!!.getTabAt(2)!!
        OtherUser().use { other ->
            other.send(TextNotice().apply { text = AppRun.server.state.users[App.me.id]!!.plid })
            AppRun.waitFor("the friends dot") { friendsDot.isDotShown }
            assertTrue(home.text!!.endsWith("\u2022"))

            val invitations = openInvitations(main)
            assertTrue(NotificationDotsKeeper.isDotEnabled(main, NotificationDotsKeeper.DOT.FRIENDS_LIST))
            // Every request to the user is accepted (earlier tests of this class may have left some).
            val me = AppRun.server.state.users[App.me.id]!!
            fun listed() = rows(invitations, 1).map { (it as FriendInvitationsAdapter.InvitationViewHolder).nameView.text.toString() }
            AppRun.waitFor("the requests listed") {
                listed().sorted() == synchronized(AppRun.server.state) { me.invitationsIn.map { AppRun.server.state.users[it]!!.plid } }.sorted()
            }
            rows(invitations, 1).forEach { (it as FriendInvitationsAdapter.InvitationToMeViewHolder).acceptButton.performClick() }
            AppRun.waitFor("the friendship on the server") { me.friends.contains(other.id) && me.invitationsIn.isEmpty() }
            main.navigateBack()
            AppRun.waitFor("the People tab") { shown(main) is PeopleFragment }
            val dot = shown(main)!!.requireView().findViewById<TabLayout>(R.id.plato_home_people_tabLayout)!!.getTabAt(0)!!.customView as NotificationTab
            AppRun.waitFor("the friends dot to go") { !dot.isDotShown }
            assertFalse(home.text!!.endsWith("\u2022"))
        }
    }

    /** A friend who takes a new id has it in the app's stored profile, their chat never opened. */
    @Test
    fun friendsNewIdStoredWithoutOpeningTheirChat() {
        val main = AppRun.startMain()
        val friends = friendsList(main)
        OtherUser(GroupsGamesTest.friendOnServer().id).use { friend ->
            val name = AppRun.server.state.users[friend.id]!!.plid
            AppRun.waitFor("the friend in the list") { name in GroupsGamesTest.texts(friends) }
            friend.send(unnamed.PlatoIdRequest2().apply { platoId = "new$name" })
            AppRun.waitFor("the new id stored") { LocalData.loadCachedIndividual(Individual(friend.id))?.name == "new$name" }
        }
    }

    /** In the friend invitations screen, tapping a request to the user opens the sender's chat. */
    @Test
    fun friendInvitationOpensTheSendersChat() {
        val main = AppRun.startMain()
        OtherUser().use { other ->
            other.send(TextNotice().apply { text = AppRun.server.state.users[App.me.id]!!.plid })
            val list = openInvitations(main)
            val name = AppRun.server.state.users[other.id]!!.plid
            fun row() = rows(list, 1).firstOrNull { (it as FriendInvitationsAdapter.InvitationViewHolder).nameView.text == name }
            AppRun.waitFor("the invitation") { row() != null }
            row()!!.itemView.performClick()
            AppRun.waitFor("the sender's chat") { ((shown(main) as? ConversationFragment)?.addressee as? Individual)?.id == other.id }
        }
    }

    /**
     * A friend request sent from a public profile shows there as sent and in the invitations
     * screen; that request long-pressed and removed (confirmed) is gone on the server and there.
     */
    @Test
    fun sentFriendRequestShownThenRemoved() {
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        AppRun.waitFor("the user's profile from the server") { LocalData.loadIndividual(other.id).name == other.name }
        main.openPublicProfileDetail(LocalData.loadIndividual(other.id), null, null, null, true)
        AppRun.waitFor("the public profile") { shown(main) is PublicProfileFragment }
        val profile = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.public_profile_recycler)!!
        fun header() = rows(profile, profile.adapter!!.getItemViewType(0)).first() as PublicProfileAdapter.ProfileHeaderHolder
        header().addFriendButton.performClick()
        AppRun.waitFor("the server to record the request") { other.invitationsIn.contains(App.me.id) }
        AppRun.waitFor("the profile to show it sent") { header().friendRequestStatus.text == main.getString(R.string.Friend_invitation_sent) }

        val list = openInvitations(main)
        fun row() = rows(list, 2).firstOrNull { (it as FriendInvitationsAdapter.InvitationViewHolder).nameView.text == other.name }
        AppRun.waitFor("the sent request") { row() != null }
        row()!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        AppRun.waitFor("the server to drop the request") { !other.invitationsIn.contains(App.me.id) }
        AppRun.waitFor("the screen to drop it") { row() == null }
        assertEquals(main.getString(R.string.plato_remove_friend_success, other.name), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Jobs: in a game with another user, tapping their seat opens their profile card; its full
     * profile opens the public profile, whose back returns to that game (ReturnableToGameFragment).
     */
    @Test
    fun profileCardFromAGameSeatAndBackToTheGame() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        OtherUser().use { other ->
            AppRun.waitFor("the server's game list") { GameTypeManager.getLatestGameType("placeholder") != null }
            val sessionId = UUID.randomUUID()
            // The other user invites the app's user; the app joins.
            other.invite(sessionId)
            AppRun.waitFor("the invitation") { App.activePSessions[sessionId] != null }
            main.openConversation(LocalData.loadIndividual(other.id), sessionId)
            AppRun.waitFor("the game screen") { shown(main) is GameFragment }
            val session = AppRun.server.state.games[sessionId]!!
            // The game's engine (Sonic) reports a tap on the other user's seat through GameView's Sonic API.
            AppRun.waitFor("the engine to run the game") { App.gameViews[sessionId]?.thread?.sonic != null }
            Thread.sleep(600)
            App.gameViews[sessionId]!!.showProfileCard(0)
            AppRun.waitFor("the profile card") { ShadowDialog.getLatestDialog() is ProfileCardDialog && ShadowDialog.getLatestDialog().isShowing }
            assertEquals(other.id, session.seats[0])
            val card = ShadowDialog.getLatestDialog()
            // The card asks the server for the user's stats in this game (none finished yet).
            AppRun.waitFor("the card's game stats") { card.findViewById<View>(R.id.wins_text_view)!!.visibility == View.VISIBLE }
            card.findViewById<View>(R.id.plato_profile_card_full_profile_button)!!.performClick()
            AppRun.waitFor("the public profile") { shown(main) is PublicProfileFragment }

            main.onBackPressed()
            AppRun.waitFor("the game again") { (shown(main) as? GameFragment)?.arguments?.getSerializable("session_id") == sessionId }
        }
    }
}
