package com.belberix

import android.content.ComponentName
import android.content.DialogInterface
import android.content.IntentFilter
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belberix.addressee.Individual
import com.belberix.rooms.BlockedTableManager
import com.belberix.rooms.PublicGroup
import com.belberix.ui.full.MainActivity
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.belberix.ui.full.PreferredLanguageFragment
import com.belberix.ui.full.PrivateGroupEditFragment
import com.belberix.ui.full.PrivateGroupFragment
import com.belberix.ui.full.PrivateGroupMemberReportFragment
import com.belberix.ui.full.ReportOldGroupMemberFragment
import com.belberix.ui.full.ConversationFragment
import com.belberix.realm.RealmData
import com.belberix.rooms.PrivateGroupDAO
import com.belberix.ui.full.PrivateGroupMemberEditFragment
import org.robolectric.RuntimeEnvironment
import unnamed.GroupMemberMessage
import unnamed.GroupNameDialog
import unnamed.PrivateGroupNameDialog
import unnamed.GroupTextRequest
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.ui.full.PublicGroupFragment
import com.belberix.ui.full.PublicGroupsFragment
import com.plato.android.R
import java.time.Duration
import com.belberix.iap.Catalog
import com.belberix.ui.customview.dialog.VipPurchaseDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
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
import standin.ServerState
import unnamed.FavoritesAdapter

/** The rooms tab's header, a room's tables, favourite and old messages; private group management. */
@RunWith(RobolectricTestRunner::class)
class GroupExtrasTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server.state.catalog.add(ShopPurchasesTest.LEVELS)
        }
    }

    /** The rooms the rooms tab lists are stored; those the server gives no game filters are read back too (as at the app's start). */
    @Test
    fun roomsWithoutGameFiltersReadBackFromStorage() {
        roomsList(AppRun.startMain())
        var stored: List<PublicGroup>? = null
        unnamed.GroupsAsyncDB.loadGroups { stored = it }
        AppRun.waitFor("the stored rooms") { stored?.any { it.name == "Lobby" && it.gameFilters == null } == true }
    }

    /** The rooms tab's header opens the rooms' language choice, and its guidelines link the guidelines page. */
    @Test
    fun roomsHeaderOpensLanguageChoiceAndGuidelines() {
        val main = AppRun.startMain()
        val browser = ComponentName("browser", "browser.View")
        shadowOf(main.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        }
        while (shadowOf(main).nextStartedActivity != null) Unit
        val rooms = roomsList(main)
        var header = rows(rooms, 1).single()
        header.itemView.findViewById<View>(R.id.preferred_language_layout)!!.performClick()
        AppRun.waitFor("the language choice") { shown(main) is PreferredLanguageFragment }
        main.navigateBack()

        header = rows(roomsList(main), 1).single()
        // Setting the tab up opened nothing; the link opens the page.
        assertEquals(null, shadowOf(main).nextStartedActivity)
        header.itemView.findViewById<View>(R.id.plato_public_groups_community_link)!!.performClick()
        val page = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page?.action)
        assertEquals(main.getString(R.string.plato_community_guidelines_url), page!!.dataString)
    }

    /** A table long-pressed in a room's Games tab and blocked (confirmed) leaves the tab and stays blocked. */
    @Test
    fun blockARoomTable() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { other ->
            val (lobby, sessionId) = other.openTableInLobby()
            openLobby(main)
            val games = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.games_recycler_view)!!
            AppRun.waitFor("the table in the games tab") { "Placeholder" in GroupsGamesTest.texts(games) }
            GroupsGamesTest.texts(games)
            Thread.sleep(600)
            games.getChildAt(0).findViewById<View>(R.id.click_area_view)!!.performLongClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppRun.waitFor("the table blocked") { BlockedTableManager.isBlocked(sessionId) }
            AppRun.waitFor("the table to leave the games tab") { "Placeholder" !in GroupsGamesTest.texts(games) }
        }
    }

    /** A room made a favourite shows under its name in the conversations list's favourites row, which opens it. */
    @Test
    fun favouriteRoomShowsInFavouritesRow() {
        val main = AppRun.startMain()
        val lobby = openLobby(main)
        val button = shown(main)!!.requireView().findViewById<View>(R.id.button_favorite)!!
        AppRun.waitFor("the favourite button") { button.visibility == View.VISIBLE && button.hasOnClickListeners() }
        button.performClick()
        AppRun.waitFor("the room a favourite") { unnamed.FavoritesStore.exists(unnamed.MessageTarget.forGroup(lobby.id)) }

        GroupsGamesTest.openTab(main, 0)
        fun entry() = favorites(main).firstOrNull { it.titleView.text == "Lobby" }
        var favorite: FavoritesAdapter.ViewHolder? = null
        AppRun.waitFor("the room in the favourites row") { favorite = entry(); favorite != null }
        favorite!!.pictureView.performClick()
        AppRun.waitFor("the room from the favourite") { shown(main) is PublicGroupFragment }
    }

    /** The server forgets a room's followers who go offline; the open room follows it again once connected. */
    @Test
    fun openRoomFollowedAgainOnReconnect() {
        val main = AppRun.startMain()
        val lobby = openLobby(main)
        AppRun.server.state.online[App.me.id]!!.close()
        AppRun.waitFor("the connection again", 30000) {
            com.belberix.network.NetworkUtils.isConnected() && AppRun.server.state.online.containsKey(App.me.id)
        }
        AppRun.waitFor("the room followed again") { synchronized(AppRun.server.state) { App.me.id in lobby.members } }
    }

    /** The rooms tab shows how many follow each room, as the server counts them (PrivateGroupStatusPacket). */
    @Test
    fun roomsListShowsHowManyFollowEachRoom() {
        val main = AppRun.startMain()
        val rooms = roomsList(main)
        val lobby = AppRun.server.state.rooms.values.first { it.name == "Lobby" }
        OtherUser().use { other ->
            other.follow(lobby)
            // Earlier tests of this class share the server: the Lobby can have followers besides this one.
            AppRun.waitFor("the Lobby's followers in the list") {
                main.getString(R.string.public_group_fullness, synchronized(AppRun.server.state) { lobby.members.size.toLong() }, 100L) in GroupsGamesTest.texts(rooms)
            }
        }
    }

    /** A room's screen shows its games, chat and online tabs. */
    @Test
    fun roomShowsItsTabs() {
        val main = AppRun.startMain()
        openLobby(main)
        val tabs = main.findViewById<com.google.android.material.tabs.TabLayout>(R.id.groupPagerTabLayout)!!
        assertEquals(3, tabs.tabCount)
        assertEquals(main.getString(R.string.plato_chat), tabs.getTabAt(1)!!.text.toString())
    }

    /**
     * Someone who follows the open room after the app did shows on its Online tab and their
     * message in its chat; once they go offline they are taken off the tab.
     */
    @Test
    fun roomMessageFromANewMember() {
        val main = AppRun.startMain()
        val lobby = openLobby(main)
        val online = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.actives_recycler_view)!!
        val chat = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.conversation_recycler_view)!!
        val other = OtherUser()
        val name = AppRun.server.state.users[other.id]!!.plid
        other.follow(lobby)
        AppRun.waitFor("the new follower on the Online tab") { name in GroupsGamesTest.texts(online) }
        other.send(GroupTextRequest().apply { publicGroupId = Requests.versionId(lobby.id); text = "Evening all, anyone for a quick game?" })
        AppRun.waitFor("the message in the chat") { "Evening all, anyone for a quick game?" in GroupsGamesTest.texts(chat) }
        other.close()
        AppRun.waitFor("the follower taken off the Online tab") { name !in GroupsGamesTest.texts(online) }
    }

    /** Leaving a room's screen deletes its messages older than a week from local storage; newer ones stay. */
    @Test
    fun oldRoomMessagesTrimmedOnLeaving() {
        val main = AppRun.startMain()
        val lobby = openLobby(main)
        fun stored(text: String) = LocalData.readDatabase.query("t0", arrayOf("a"), "k = ? AND d LIKE ?",
                arrayOf(lobby.id.toString(), "%$text%"), null, null, null).use { it.count }
        for (text in listOf("last month's news", "today's news")) {
            main.findViewById<TextView>(R.id.plato_conversation_chat_box)!!.text = text
            main.findViewById<View>(R.id.plato_button_send)!!.performClick()
            AppRun.waitFor("the message kept") { stored(text) == 1 }
        }
        // A week and a day pass for the first one.
        LocalData.writeDatabase.execSQL("UPDATE t0 SET j = j - ? WHERE k = ? AND d LIKE ?",
                arrayOf<Any>(8L * 24 * 3600 * 1000, lobby.id.toString(), "%last month's news%"))
        main.navigateBack()
        AppRun.waitFor("the old message trimmed") { stored("last month's news") == 0 }
        assertEquals(1, stored("today's news"))
    }

    /** The other user, the owner, gives a member a role, or takes them out without one (GroupMemberMessage). */
    private fun OtherUser.setRole(groupId: UUID, user: UUID, role: Int?) = send(GroupMemberMessage().apply {
        group = Requests.versionId(groupId)
        who = Requests.versionId(user)
        role?.let { setExpiry(it.toLong()) }
    })

    /**
     * A private group the other user made, with the app's user in it (in this role) and these
     * users; opened from the People tab's groups page. Returns the group as the server keeps it.
     */
    private fun openGroupOf(main: MainActivity, owner: OtherUser, name: String, myRole: Int?, vararg others: UUID): ServerState.Group {
        val state = AppRun.server.state
        val groupId = UUID.randomUUID()
        owner.createGroup(groupId, name)
        owner.addMember(groupId, App.me.id)
        others.forEach { owner.addMember(groupId, it) }
        val group = state.groups[groupId]!!
        AppRun.waitFor("the members on the server") { synchronized(state) { group.members.size == 2 + others.size } }
        myRole?.let { owner.setRole(groupId, App.me.id, it) }
        AppRun.waitFor("the role on the server") { synchronized(state) { group.members[App.me.id] == (myRole ?: ServerState.Group.MEMBER) } }

        GroupsGamesTest.openTab(main, 2)
        main.findViewById<ViewPager>(R.id.plato_home_people_pager)!!.currentItem = 1
        val groups = main.findViewById<RecyclerView>(R.id.groups_recycler_view)!!
        AppRun.waitFor("the group in the groups page") { name in GroupsGamesTest.texts(groups) }
        GroupsGamesTest.clickRow(groups, name)
        AppRun.waitFor("the group screen") { shown(main) is PrivateGroupFragment }
        // The members' profiles, asked for by their public ids when the group's members came.
        AppRun.waitFor("the members' profiles") {
            (others.toList() + owner.id).all { LocalData.loadCachedIndividual(Individual(state.users[it]!!.publicId))?.name != null }
        }
        return group
    }

    /** The group screen's menu entries, once the user's policy is known (it then lists notifications). */
    private fun menu(main: MainActivity): ListView {
        val button = shown(main)!!.requireView().findViewById<View>(R.id.plato_button_menu)!!
        fun list(): ListView? {
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow ?: return null
            return popup.contentView.all().filterIsInstance<ListView>().firstOrNull()
        }
        AppRun.waitFor("the menu with the user's policy") {
            button.performClick()
            list()?.let { l -> (0 until l.adapter.count).any { l.adapter.getItem(it) == main.getString(R.string.plato_leave_group) } &&
                    (0 until l.adapter.count).count() > 3 } == true
        }
        return list()!!
    }

    private fun menuTitles(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    /** Picks the entry, once the menu has it (the user's role can come after the policy). */
    private fun clickMenu(main: MainActivity, title: Int) {
        var list = menu(main)
        AppRun.waitFor(main.getString(title) + " in the menu") { main.getString(title) in menuTitles(list) || run { list = menu(main); false } }
        val at = menuTitles(list).indexOf(main.getString(title))
        list.performItemClick(null, at, at.toLong())
    }

    /** An admin edits the group's name and description (GroupNameDialog, PrivateGroupNameDialog); the server keeps them. */
    @Test
    fun editPrivateGroupNameAndDescription() {
        val main = AppRun.startMain()
        OtherUser().use { owner ->
            val group = openGroupOf(main, owner, "Bridge club", ServerState.Group.ADMIN)
            clickMenu(main, R.string.private_group_edit_group)
            AppRun.waitFor("the edit screen") { shown(main) is PrivateGroupEditFragment }
            val edit = shown(main)!!.requireView()
            Thread.sleep(600)
            edit.findViewById<View>(R.id.group_name_container)!!.performClick()
            assertTrue(ShadowDialog.getLatestDialog() is GroupNameDialog)
            GroupsGamesTest.answerTextDialog("Bridge masters")
            edit.findViewById<View>(R.id.group_description_container)!!.performClick()
            assertTrue(ShadowDialog.getLatestDialog() is PrivateGroupNameDialog)
            GroupsGamesTest.answerTextDialog("Tuesdays at eight")
            edit.findViewById<View>(R.id.header_create)!!.performClick()
            AppRun.waitFor("the new name and description on the server") {
                synchronized(AppRun.server.state) { group.name == "Bridge masters" && group.description == "Tuesdays at eight" }
            }
            // The renaming user's app shows the new name on the group's screen.
            main.onBackPressed()
            AppRun.waitFor("the new name on the group's screen") {
                (shown(main) as? PrivateGroupFragment)?.view?.findViewById<TextView>(R.id.plato_addressee)?.text?.toString() == "Bridge masters"
            }
        }
    }

    /** Taps a member in the edit-members list; returns the actions offered (none: no dialog). */
    private fun memberActions(main: MainActivity, name: String, role: Int): AlertDialog? {
        val list = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.plato_member_list_recycler)!!
        AppRun.waitFor("$name in the members list as ${main.getString(role)}") {
            GroupsGamesTest.texts(list)
            (0 until list.childCount).map { list.getChildAt(it).all().filterIsInstance<TextView>().map { t -> t.text.toString() } }
                    .any { name in it && main.getString(role) in it }
        }
        Thread.sleep(600)
        val before = ShadowDialog.getLatestDialog()
        GroupsGamesTest.clickRow(list, name)
        return (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it !== before && it.isShowing }
    }

    private fun pick(dialog: AlertDialog, text: String) {
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        val at = items.indexOf(text)
        assertTrue("$text in $items", at >= 0)
        dialog.listView.performItemClick(null, at, at.toLong())
    }

    private fun role(main: MainActivity, format: Int, membership: Int) =
            main.getString(format).format(main.getString(membership).lowercase(java.util.Locale.getDefault()))

    /**
     * The owner promotes, demotes and removes a member in the edit-members screen, each kept
     * by the server; once the owner makes them a plain member, the app's user is offered nothing
     * on another member (GroupMembershipPolicy: a member cannot remove or change others).
     */
    @Test
    fun editMembersAsThePolicyAllows() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        val third = state.user(UUID.randomUUID())
        OtherUser().use { owner ->
            val group = openGroupOf(main, owner, "Chess club", ServerState.Group.OWNER, third.id)
            clickMenu(main, R.string.plato_edit_members)
            AppRun.waitFor("the edit-members screen") { shown(main) is PrivateGroupMemberEditFragment }

            pick(memberActions(main, third.plid, R.string.plato_member_type_member)!!, role(main, R.string.private_group_promote_to, R.string.plato_member_type_admin))
            AppRun.waitFor("the admin on the server") { synchronized(state) { group.members[third.id] == ServerState.Group.ADMIN } }
            pick(memberActions(main, third.plid, R.string.plato_member_type_admin)!!, role(main, R.string.private_group_demote_to, R.string.plato_member_type_member))
            AppRun.waitFor("the member on the server") { synchronized(state) { group.members[third.id] == ServerState.Group.MEMBER } }
            pick(memberActions(main, third.plid, R.string.plato_member_type_member)!!, main.getString(R.string.private_group_remove_member))
            AppRun.waitFor("the member out on the server") { synchronized(state) { third.id !in group.members } }

            owner.setRole(group.id, App.me.id, ServerState.Group.MEMBER)
            AppRun.waitFor("the app's user a plain member on the server") { synchronized(state) { group.members[App.me.id] == ServerState.Group.MEMBER } }
            val ownerName = state.users[owner.id]!!.plid
            AppRun.waitFor("the app's user shown as a plain member") { memberActions(main, state.users[App.me.id]!!.plid, R.string.plato_member_type_member) == null }
            assertEquals(null, memberActions(main, ownerName, R.string.plato_member_type_owner))
            assertTrue(synchronized(state) { owner.id in group.members })
            // The promotion the user made is written in the group's chat.
            main.onBackPressed()
            AppRun.waitFor("the group's chat") { shown(main) is PrivateGroupFragment }
            val chat = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.conversation_recycler_view)!!
            val promoted = main.getString(R.string.private_group_promotion_message_android, state.users[App.me.id]!!.plid,
                    third.plid, main.getString(R.string.plato_member_type_admin)).uppercase()
            AppRun.waitFor("the user's promotion in the chat") { promoted in GroupsGamesTest.texts(chat) }
        }
    }

    /** The group menu's notifications entry turns them off, then on again; the entry follows the stored setting. */
    @Test
    fun privateGroupNotificationsOffAndOn() {
        val main = AppRun.startMain()
        OtherUser().use { owner ->
            val group = openGroupOf(main, owner, "Go club", null)
            fun online() = RealmData.openRealm().use { PrivateGroupDAO.getNotificationSettings(it, group.id)?.isOnline() }
            assertTrue(online() != false)
            clickMenu(main, R.string.plato_disable_notifications)
            AppRun.waitFor("the notifications off") { online() == false }
            clickMenu(main, R.string.plato_enable_notifications)
            AppRun.waitFor("the notifications on") { online() == true }
            assertTrue(main.getString(R.string.plato_disable_notifications) in menuTitles(menu(main)))
        }
    }

    /** A member picked in the group's report screen, with a reason, is reported to the server's report URL. */
    @Test
    fun reportPrivateGroupMember() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { owner ->
            openGroupOf(main, owner, "Poker club", null)
            val ownerName = state.users[owner.id]!!.plid
            clickMenu(main, R.string.plato_report_title)
            AppRun.waitFor("the report screen") { shown(main) is PrivateGroupMemberReportFragment }
            val report = shown(main)!!.requireView()
            val members = report.findViewById<RecyclerView>(R.id.plato_group_report_users)!!
            AppRun.waitFor("the owner in the list") { ownerName in GroupsGamesTest.texts(members) }
            assertTrue("the user themself offered", state.users[App.me.id]!!.plid !in GroupsGamesTest.texts(members))
            GroupsGamesTest.clickRow(members, ownerName)
            report.findViewById<View>(R.id.plato_group_report_submit)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("a report without a reason stays", shown(main) is PrivateGroupMemberReportFragment)
            report.findViewById<android.widget.RadioButton>(R.id.plato_report_reason_offensive)!!.isChecked = true
            report.findViewById<View>(R.id.plato_group_report_submit)!!.performClick()

            val folder = AppRun.server.httpRoot.resolve("users/report")
            var sent: org.json.JSONObject? = null
            AppRun.waitFor("the report upload") {
                sent = folder.toFile().listFiles().orEmpty().map { org.json.JSONObject(it.readText()) }
                        .firstOrNull { it.getJSONObject("reported").getString("plato_id") == ownerName }
                sent != null
            }
            assertEquals(ReportUserPoster.Reason.OFFENSIVE.ordinal, sent!!.getInt("reason"))
            assertEquals(ReportUserPoster.From.PRIVATE_GROUP_CHAT.ordinal, sent!!.getInt("from"))
            // The report's block answers last, with a toast: the test ends after it.
            AppRun.waitFor("the block's toast") { org.robolectric.shadows.ShadowToast.shownToastCount() > 0 }
        }
    }

    /**
     * A text at a room's table while the app shows another screen is notified; tapped, it opens
     * the table's group chat, whose report lists the table's other player and reports them.
     */
    @Test
    fun reportAPlayerOfATableFromItsChat() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { other ->
            val (_, sessionId) = other.openTableInLobby()
            main.openCreateConversation()
            synchronized(state) { state.games[sessionId]!!.seats[1] = App.me.id }
            other.send(unnamed.MessageSendPacket().apply {
                destination = unnamed.GroupMessage().apply { id = Requests.versionId(sessionId) }
                sendTime = System.currentTimeMillis()
                message = "good game"
            })
            val notifications = shadowOf(main.getSystemService(android.app.NotificationManager::class.java))
            fun notification() = notifications.allNotifications.firstOrNull { shadowOf(it).contentText?.toString() == "good game" }
            AppRun.waitFor("the notification") { notification() != null }
            val tapped = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification()!!.contentIntent).savedIntent).setup().get()
            AppRun.waitFor("the table's chat") { (shown(tapped) as? ConversationFragment)?.addressee?.id == sessionId }

            shown(tapped)!!.requireView().findViewById<View>(R.id.plato_button_hamburger)!!.performClick()
            val entries = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.all().filterIsInstance<ListView>().first()
            entries.performItemClick(null, menuTitles(entries).indexOf(tapped.getString(R.string.plato_report_title)), 0)
            AppRun.waitFor("the report screen") { shown(tapped) is ReportOldGroupMemberFragment }
            val report = shown(tapped)!!.requireView()
            val members = report.findViewById<RecyclerView>(R.id.plato_group_report_users)!!
            val name = state.users[other.id]!!.plid
            AppRun.waitFor("the other player in the list") { name in GroupsGamesTest.texts(members) }
            assertEquals(1, members.adapter!!.itemCount)
            GroupsGamesTest.clickRow(members, name)
            report.findViewById<View>(R.id.plato_group_report_submit)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("a report without a reason stays", shown(tapped) is ReportOldGroupMemberFragment)
            report.findViewById<android.widget.RadioButton>(R.id.plato_report_reason_spam)!!.isChecked = true
            report.findViewById<View>(R.id.plato_group_report_submit)!!.performClick()
            AppRun.waitFor("the server to block the player") { state.users[App.me.id]!!.blocked.contains(other.id) }
        }
    }

    /**
     * A private group's screen follows the group on the server (PrivateGroupFollowManager, driven
     * by the screen through MainActivity); its sub-screens keep the follow, leaving the screen ends it.
     */
    @Test
    fun privateGroupFollowedWhileItsScreenIsOpen() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { owner ->
            val group = openGroupOf(main, owner, "Rowing club", null)
            AppRun.waitFor("the group followed on the server") { synchronized(state) { App.me.id in group.followers } }
            clickMenu(main, R.string.plato_edit_members)
            AppRun.waitFor("the edit-members screen") { shown(main) is PrivateGroupMemberEditFragment }
            AppRun.waitFor("the members listed") { shown(main)!!.requireView().findViewById<RecyclerView>(R.id.plato_member_list_recycler)!!.childCount > 0 }
            main.navigateBack()
            AppRun.waitFor("the group screen again") { shown(main) is PrivateGroupFragment }
            assertTrue(synchronized(state) { App.me.id in group.followers })
            main.navigateBack()
            AppRun.waitFor("the group unfollowed on the server") { synchronized(state) { App.me.id !in group.followers } }
        }
    }

    /**
     * A member the owner adds, then makes admin, shows in the group's chat as added by the
     * owner, then as promoted by the owner.
     */
    @Test
    fun joinAndRoleChangeShowInTheGroupsChat() {
        val main = AppRun.startMain()
        val third = AppRun.server.state.user(UUID.randomUUID())
        OtherUser().use { owner ->
            val group = openGroupOf(main, owner, "Tennis club", null)
            owner.addMember(group.id, third.id)
            val chat = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.conversation_recycler_view)!!
            val owners = AppRun.server.state.users[owner.id]!!.plid
            val joined = main.getString(R.string.invited_to_the_group, owners, third.plid).uppercase()
            AppRun.waitFor("the join in the chat") { joined in GroupsGamesTest.texts(chat) }
            owner.setRole(group.id, third.id, ServerState.Group.ADMIN)
            val promoted = main.getString(R.string.private_group_promotion_message_android, owners,
                    third.plid, main.getString(R.string.plato_member_type_admin)).uppercase()
            AppRun.waitFor("the promotion in the chat") { promoted in GroupsGamesTest.texts(chat) }
        }
    }

    /** When the owner takes the app's user out, the open group screen shows the "removed from group" dialog and closes. */
    @Test
    fun removedFromGroupShowsTheDialog() {
        val main = AppRun.startMain()
        OtherUser().use { owner ->
            val group = openGroupOf(main, owner, "Darts club", null)
            val before = ShadowDialog.getLatestDialog()
            owner.setRole(group.id, App.me.id, null)
            AppRun.waitFor("the dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(main.getString(R.string.private_group_you_kicked_description),
                    dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
            AppRun.waitFor("the group screen closed") { shown(main) !is PrivateGroupFragment }
        }
    }

    /** In a private group, the picture beside another member's message opens that member's profile card. */
    @Test
    fun profileCardFromAPrivateGroupMember() {
        val main = AppRun.startMain()
        OtherUser().use { owner ->
            val group = openGroupOf(main, owner, "Quiz club", null)
            // The owner writes in the group (GroupTextRequest, as Network.sendRoomTextMessage builds it).
            owner.send(GroupTextRequest().apply { publicGroupId = Requests.versionId(group.id); text = "welcome all" })
            val list = shown(main)!!.requireView().findViewById<RecyclerView>(R.id.conversation_recycler_view)!!
            fun row() = GroupsGamesTest.texts(list).let { (0 until list.childCount).map { list.getChildAt(it) } }
                    .firstOrNull { r -> r.all().any { it is TextView && it.text.toString() == "welcome all" } }
            AppRun.waitFor("the owner's message") { row() != null }
            val picture = row()!!.all().filterIsInstance<com.facebook.drawee.view.SimpleDraweeView>().first { it.hasOnClickListeners() }
            Thread.sleep(600)
            picture.performClick()
            AppRun.waitFor("the owner's profile card") { ShadowDialog.getLatestDialog() is ProfileCardDialog && ShadowDialog.getLatestDialog().isShowing }
            assertEquals(AppRun.server.state.users[owner.id]!!.plid,
                    ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.profile_username_text_view)!!.text.toString())
        }
    }

    /** A room the remote config lists as VIP does not open for a user without VIP; the VIP offer shows instead. */
    @Test
    fun vipRoomOffersVipInsteadOfOpening() {
        val main = AppRun.startMain()
        AppRun.waitFor("the catalog") { Catalog.findUnlimitedLevelSku() != null }
        val rooms = roomsList(main)
        val lobby = AppRun.server.state.rooms.values.first { it.name == "Lobby" }
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>("vipRoomList" to lobby.id.toString()))
        val offer = nextDialog("the VIP offer") { GroupsGamesTest.clickRow(rooms, "Lobby") }
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>("vipRoomList" to ""))
        assertTrue(offer is VipPurchaseDialog)
        assertTrue(shown(main) is PublicGroupsFragment)
        offer.dismiss()
    }

    /**
     * Long texts sent in a room one every six and a half seconds all reach the room; none is
     * taken for spam (the pause between them is above the 6 s limit).
     */
    @Test
    fun longRoomTextsSentSecondsApartAreNotSpam() {
        val main = AppRun.startMain()
        val lobby = openLobby(main)
        val room = shown(main)!!.requireView()
        val texts = (1..4).map { "Hello everyone in the lobby, message $it: who would like to play a friendly round of the placeholder game with me this evening?" }
        for ((i, text) in texts.withIndex()) {
            if (i > 0) Thread.sleep(6500) // the spam screen times texts by the wall clock
            room.findViewById<TextView>(R.id.plato_conversation_chat_box)!!.text = text
            room.findViewById<View>(R.id.plato_button_send)!!.performClick()
        }
        AppRun.waitFor("the texts in the room") { synchronized(AppRun.server.state) { lobby.messages.map { it.text }.containsAll(texts) } }
    }
}
