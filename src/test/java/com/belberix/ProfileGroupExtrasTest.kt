package com.belberix

import android.os.Environment
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belberix.addressee.Individual
import com.belberix.friends.Friend
import com.belberix.game.type.GameTypeManager
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.ui.adapter.ConversationsAdapter
import com.belberix.ui.adapter.PrivateGroupsAdapter
import com.belberix.ui.adapter.PublicProfileAdapter
import com.belberix.ui.full.AvatarFragment
import com.belberix.ui.full.ConversationFragment
import com.belberix.ui.full.GameFragment
import com.belberix.ui.full.GameHubFragment
import com.belberix.ui.full.MainActivity
import com.belberix.ui.full.PlayWithFragment
import com.belberix.ui.full.PrivateGroupCreateFragment
import com.belberix.ui.full.PublicProfileFragment
import com.plato.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import plato.lib.common.UUID
import unnamed.AvatarAdapter
import unnamed.GameSettingsMessage
import unnamed.MessageAdapter
import unnamed.ProfileLevelAdapter
import unnamed.SessionFlagMessage
import unnamed.TextNotice

/** Other users' public profiles, private group invitations and creation, games with a group. */
@RunWith(RobolectricTestRunner::class)
class ProfileGroupExtrasTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppRun.server
        }
    }

    /** Opens the chat with a user and picks "full profile" in its menu (the hamburger's list popup); returns the profile's list. */
    private fun fullProfile(main: MainActivity, id: UUID): RecyclerView {
        AppRun.waitFor("the user's profile from the server") {
            LocalData.loadIndividual(id).name == AppRun.server.state.users[id]!!.name
        }
        main.openConversation(LocalData.loadIndividual(id))
        AppRun.waitFor("the chat to open") { shown(main) is ConversationFragment }
        shown(main)!!.requireView().findViewById<View>(R.id.plato_button_hamburger)!!.performClick()
        val list = shadowOf(main.application).latestPopupWindow.contentView.let {
            it as? ListView ?: (it as android.view.ViewGroup).getChildAt(0) as ListView
        }
        val title = main.getString(R.string.profile_card_full_profile)
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == title }
        list.performItemClick(null, position, 0)
        AppRun.waitFor("the public profile") { shown(main) is PublicProfileFragment }
        return shown(main)!!.requireView().findViewById(R.id.public_profile_recycler)!!
    }

    private fun header(profile: RecyclerView) =
            rows(profile, profile.adapter!!.getItemViewType(0)).first() as PublicProfileAdapter.ProfileHeaderHolder

    /**
     * Another user's public profile (the chat menu's "full profile") shows, for a game they
     * finished first, the games played and won and their score and rank on the game's board as
     * the server holds them.
     */
    @Test
    fun publicProfileShowsTheUsersGameStatsFromTheServer() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        AppRun.waitFor("the server's game list") { GameTypeManager.getLatestGameType("placeholder") != null }
        OtherUser().use { other ->
            OtherUser().use { rival ->
                // The other user invites the rival, who accepts (SessionFlagMessage, as Network builds it).
                val sessionId = UUID.randomUUID()
                other.invite(sessionId, rival.id)
                AppRun.waitFor("the session on the server") { state.games.containsKey(sessionId) }
                rival.accept(sessionId)
                AppRun.waitFor("the rival seated") { synchronized(state) { rival.id in state.games[sessionId]!!.seats.values } }
                // The game's rules (the real server's) end it with the other user first.
                GameExtrasTest.finish(sessionId, intArrayOf(0), intArrayOf(1))
            }
            val xp = state.users[other.id]!!.xp["placeholder"]!!
            val rank = state.users.values.filter { it.xp.containsKey("placeholder") }.count { it.xp["placeholder"]!! > xp } + 1

            val profile = fullProfile(main, other.id)
            fun row() = rows(profile, profile.adapter!!.getItemViewType(1)).map { it as ProfileLevelAdapter.LevelViewHolder }
                    .firstOrNull { it.gameTitle.text == "Placeholder" && it.customScoreContainer.childCount > 0 }
            AppRun.waitFor("the game's stats from the server") { row()?.gamesPlayed?.text == "1 played" }
            val row = row()!!
            assertEquals("1 won", row.gamesWon.text.toString())
            val score = row.customScoreContainer.getChildAt(0)
            assertEquals(xp.toString(), score.findViewById<TextView>(R.id.custom_score_pill_text)!!.text.toString())
            assertEquals(main.getString(R.string.private_profile_rank, rank.toString()),
                    score.findViewById<TextView>(R.id.custom_score_ranking)!!.text.toString())
        }
    }

    /**
     * The public profile of a user who asked the app's user to be friends shows the answer
     * buttons; accept makes both friends on the server, and the header says so.
     */
    @Test
    fun publicProfileOfARequesterAcceptsTheRequest() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { other ->
            // The other user asks by the app's user's Plato id (TextNotice, as NetworkUtils.updateProfileId builds it).
            other.send(TextNotice().apply { text = state.users[App.me.id]!!.plid })
            AppRun.waitFor("the request in the app") {
                LocalData.loadIndividual(other.id).friendStatus == Friend.InviteStatus.INVITED_TO_ME.ordinal
            }
            val profile = fullProfile(main, other.id)
            AppRun.waitFor("the answer buttons") { header(profile).answerButtonsContainer.visibility == View.VISIBLE }
            val header = header(profile)
            assertEquals(main.getString(R.string.plato_added_friend_text), header.friendRequestStatus.text.toString())
            assertEquals(View.GONE, header.addFriendButton.visibility)

            header.acceptButton.performClick()
            AppRun.waitFor("both friends on the server") {
                synchronized(state) { other.id in state.users[App.me.id]!!.friends && App.me.id in state.users[other.id]!!.friends }
            }
            val friends = main.getString(R.string.public_profile_add_accepted).toLowerCase().capitalize()
            AppRun.waitFor("the header to say so") { header(profile).friendRequestStatus.text == friends }
            assertEquals(View.GONE, header(profile).answerButtonsContainer.visibility)
        }
    }

    /** Back from a public profile opened from a conversation (its back button) returns to that conversation. */
    @Test
    fun backFromAPublicProfileReturnsToTheConversation() {
        val main = AppRun.startMain()
        val other = AppRun.server.state.user(UUID.randomUUID())
        fullProfile(main, other.id)
        shown(main)!!.requireView().findViewById<View>(R.id.public_profile_back)!!.performClick()
        AppRun.waitFor("the conversation again") { ((shown(main) as? ConversationFragment)?.addressee as? Individual)?.id == other.id }
    }

    /**
     * A private group invitation's decline in the People tab's groups page: the server drops
     * the invitation and the row goes.
     */
    @Test
    fun declinePrivateGroupInvitation() {
        val main = AppRun.startMain()
        val state = AppRun.server.state
        OtherUser().use { owner ->
            val groupId = UUID.randomUUID()
            owner.createGroup(groupId, "Poker night")
            owner.inviteToGroup(groupId, App.me.id)
            val conversations = main.findViewById<RecyclerView>(R.id.conversations_recycler_view)!!
            AppRun.waitFor("the invitation in the conversations list") {
                rows(conversations, ConversationsAdapter.ITEM_VIEW_TYPE_CONVERSATION)
                        .any { (it as ConversationsAdapter.ConversationViewHolder).textView.text.contains("Poker night", ignoreCase = true) }
            }

            GroupsGamesTest.openTab(main, 2)
            main.findViewById<ViewPager>(R.id.plato_home_people_pager)!!.currentItem = 1
            val groups = main.findViewById<RecyclerView>(R.id.groups_recycler_view)!!
            fun row() = rows(groups, PrivateGroupsAdapter.TYPE_INVITATION).map { it as PrivateGroupsAdapter.InvitedGroupHolder }
                    .firstOrNull { it.titleView.text == "Poker night" }
            AppRun.waitFor("the invitation row") { row() != null }
            row()!!.declineView.performClick()
            AppRun.waitFor("the server to drop the invitation") { synchronized(state) { App.me.id !in state.groups[groupId]!!.invited } }
            AppRun.waitFor("the row to go") { row() == null }
            assertEquals(setOf(owner.id), state.groups[groupId]!!.members.keys)
        }
    }

    /** The create screen's picture, tapped: the fourth default group picture, picked in the avatars screen (privategroup3.png). */
    private fun choosePicture(main: MainActivity) {
        shown(main)!!.requireView().findViewById<View>(R.id.private_group_image)!!.performClick()
        AppRun.waitFor("the avatars screen") { shown(main) is AvatarFragment }
        val avatars = shown(main)!!.requireView()
        val list = avatars.findViewById<RecyclerView>(R.id.plato_avatar_recycler)!!
        GroupsGamesTest.texts(list) // laid out, as on screen: a row's tap reads its position in the list
        (list.findViewHolderForAdapterPosition(3) as AvatarAdapter.AvatarViewHolder).avatarImage.performClick()
        avatars.findViewById<View>(R.id.plato_avatar_select)!!.performClick()
        AppRun.waitFor("the create screen again") { shown(main) is PrivateGroupCreateFragment }
    }

    /**
     * A private group made with its extras: a default group picture picked in the avatars
     * screen, members allowed to add others (the switch), the member counter counting the app's
     * user and each friend picked; the server keeps the group with that picture and policy.
     */
    @Test
    fun createPrivateGroupWithPictureAndPolicy() {
        val friends = listOf(GroupsGamesTest.friendOnServer(), GroupsGamesTest.friendOnServer())
        val main = AppRun.startMain()
        GroupsGamesTest.openTab(main, 2)
        val people = main.findViewById<RecyclerView>(R.id.friends_recycler_view)!!
        AppRun.waitFor("the friends in the friends page") { friends.all { it.name in GroupsGamesTest.texts(people) } }
        main.findViewById<ViewPager>(R.id.plato_home_people_pager)!!.currentItem = 1
        main.findViewById<View>(R.id.floating_action_button)!!.performClick()
        AppRun.waitFor("the create screen") { shown(main) is PrivateGroupCreateFragment }

        choosePicture(main)

        val screen = shown(main)!!.requireView()
        screen.findViewById<View>(R.id.group_name_container)!!.performClick()
        GroupsGamesTest.answerTextDialog("Bridge four")
        screen.findViewById<View>(R.id.group_description_container)!!.performClick()
        GroupsGamesTest.answerTextDialog("Tuesdays")
        val allowAdd = screen.findViewById<SwitchCompat>(R.id.allow_all_add_switch)!!
        allowAdd.performClick()
        assertTrue(allowAdd.isChecked)

        val counter = screen.findViewById<TextView>(R.id.plato_create_group_counter_text)!!
        assertEquals("1/100 " + main.getString(R.string.plato_members), counter.text.toString())
        val members = screen.findViewById<RecyclerView>(R.id.group_add_member_recycler)!!
        AppRun.waitFor("the friends in the member list") { friends.all { it.name in GroupsGamesTest.texts(members) } }
        GroupsGamesTest.clickRow(members, friends[0].name)
        assertEquals("2/100 " + main.getString(R.string.plato_members), counter.text.toString())
        GroupsGamesTest.clickRow(members, friends[1].name)
        assertEquals("3/100 " + main.getString(R.string.plato_members), counter.text.toString())
        screen.findViewById<View>(R.id.header_create)!!.performClick()

        val state = AppRun.server.state
        AppRun.waitFor("the group on the server") { state.groups.values.any { it.name == "Bridge four" } }
        val group = state.groups.values.first { it.name == "Bridge four" }
        assertEquals("privategroup3.png", group.pictureToken)
        // No policy of its maker's (the switch off sends the members' "may not add"): the server's defaults, members may add.
        assertNull(group.acl)
        AppRun.waitFor("the friends in the group") { synchronized(state) { group.members.keys == setOf(App.me.id) + friends.map { it.id } } }
    }

    /** The name and description typed on the create screen are kept when the group's picture is chosen after them. */
    @Test
    fun createPrivateGroupKeepsNameAndDescriptionWhenThePictureIsChosen() {
        val main = AppRun.startMain()
        GroupsGamesTest.openTab(main, 2)
        main.findViewById<ViewPager>(R.id.plato_home_people_pager)!!.currentItem = 1
        main.findViewById<View>(R.id.floating_action_button)!!.performClick()
        AppRun.waitFor("the create screen") { shown(main) is PrivateGroupCreateFragment }
        val screen = shown(main)!!.requireView()
        screen.findViewById<View>(R.id.group_name_container)!!.performClick()
        GroupsGamesTest.answerTextDialog("Chess nights")
        screen.findViewById<View>(R.id.group_description_container)!!.performClick()
        GroupsGamesTest.answerTextDialog("Fridays")
        choosePicture(main)
        assertEquals(View.GONE, shown(main)!!.requireView().findViewById<View>(R.id.group_name_required)!!.visibility)

        shown(main)!!.requireView().findViewById<View>(R.id.header_create)!!.performClick()
        val state = AppRun.server.state
        AppRun.waitFor("the group on the server") { state.groups.values.any { it.name == "Chess nights" } }
        val group = state.groups.values.first { it.name == "Chess nights" }
        assertEquals("Fridays", group.description)
        assertEquals("privategroup3.png", group.pictureToken)
    }

    /**
     * The game hub's "play with group" opens the play-with screen with the user's private
     * groups; picking one starts a game of the hub's game in that group, whose invitation the
     * server keeps for the group's other member (offline). Back online, she gets it under the
     * game's chat; once she accepts, her text there shows in the app's game.
     */
    @Test
    fun playWithAGroupFromTheGameHub() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
        val main = AppRun.startMain()
        val state = AppRun.server.state
        val groupId = UUID.randomUUID()
        val owner = OtherUser()
        owner.createGroup(groupId, "Dice crew")
        owner.addMember(groupId, App.me.id)
        AppRun.waitFor("the group in the app") {
            RealmData.openRealm().use { realm -> GroupManager.instance.getPrivateGroups(realm).any { it.id == groupId } }
        }
        owner.close()
        AppRun.waitFor("the other member offline") { !state.online.containsKey(owner.id) }

        GroupsGamesTest.openTab(main, 1)
        val games = main.findViewById<RecyclerView>(R.id.games_recycler_view)!!
        AppRun.waitFor("the game in the games tab") { "Placeholder" in GroupsGamesTest.texts(games) }
        GroupsGamesTest.clickRow(games, "Placeholder", R.id.game_list_item_ripple)
        AppRun.waitFor("the game hub") { shown(main) is GameHubFragment }
        rows(main.findViewById(R.id.game_hub_casual_games_container), 1).single().itemView
                .findViewById<View>(R.id.play_with_group_clickable_area)!!.performClick()
        AppRun.waitFor("the play-with screen") { shown(main) is PlayWithFragment }
        val groups = main.findViewById<RecyclerView>(R.id.friends_or_groups_recycler_view)!!
        assertEquals(main.getString(R.string.plato_play_with_group), main.findViewById<TextView>(R.id.play_with_title)!!.text.toString())
        AppRun.waitFor("the group in the list") { "Dice crew" in GroupsGamesTest.texts(groups) }
        GroupsGamesTest.clickRow(groups, "Dice crew")

        val group = state.groups[groupId]!!
        AppRun.waitFor("the game in the group on the server") {
            synchronized(state) { group.tables.any { state.games[it]!!.gameType == "placeholder" && state.games[it]!!.seats[0] == App.me.id } }
        }
        val sessionId = group.tables.single()
        AppRun.waitFor("the invitation kept for the other member") {
            synchronized(state.pending) {
                state.pending[owner.id].orEmpty().any { it is GameSettingsMessage && App.toUuid(it.psessionId) == sessionId }
            }
        }
        AppRun.waitFor("the game screen") { shown(main) is GameFragment }
        OtherUser(owner.id).use { back ->
            var invitation: GameSettingsMessage? = null
            AppRun.waitFor("the invitation at the other member") { invitation = back.received.filterIsInstance<GameSettingsMessage>().firstOrNull(); invitation != null }
            back.accept(sessionId)
            AppRun.waitFor("the other member seated") { synchronized(state) { owner.id in state.games[sessionId]!!.seats.values } }
            back.sendText("Your move first", invitation!!.addressee!!)
            val texts = main.findViewById<RecyclerView>(R.id.game_conversation_recycler_view)!!.adapter as MessageAdapter
            AppRun.waitFor("her text in the game's chat") { texts.textMessages.any { it.text == "Your move first" } }
        }
    }
}
