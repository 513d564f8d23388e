package com.belberix.ui.full

import android.app.Activity
import android.graphics.Typeface
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import com.belberix.levels.LevelObservable
import com.belberix.levels.LevelThread
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.belberix.ui.customview.levelnotification.LevelNotificationsLayout
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.game.type.GameTypeManager
import com.belberix.iap.BillingManager
import com.belberix.iap.Inventory
import com.belberix.iap.SKUCategory
import com.belberix.messages.Message
import com.belberix.network.NetworkUtils
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PrivateGroupFollowManager
import com.belberix.rooms.PublicGroup
import com.belberix.utils.AppUpdateManager
import com.belberix.utils.DeveloperTools
import com.belberix.utils.IntentUtils
import com.belberix.utils.PopupUtils
import com.plato.android.R
import io.realm.Realm
import java.lang.ref.WeakReference
import plato.lib.common.UUID
import unnamed.AppBaseActivity
import unnamed.Conversation
import unnamed.NotificationRouter
import unnamed.EventPayload
import unnamed.LevelListener
import unnamed.GameMessage
import unnamed.GameType
import unnamed.MessageDialog
import unnamed.PreferredLanguage
import unnamed.PublicGroupTable
import unnamed.RateAppTimer
import unnamed.RemoteConfigManager
import unnamed.ReminderSettings
import unnamed.LevelNotificationDeliverable
import unnamed.LevelNotificationPresenter
import unnamed.StatsUpdateMessage
import unnamed.ChatTextMessage
import unnamed.ThrottledAction
import unnamed.UserGroupListener

/**
 * The home screen: five tabs (conversations, games, people, rooms, shop) over one fragment
 * container, with every other screen opened on top of them in the same container. Fragments reach
 * it through their listener interfaces, and App reaches it through App.activityRef. The network
 * starts once this screen exists.
 */
class MainActivity : AppBaseActivity(),
        BaseFragment.BaseGroupFragmentInterface,
        GamesFragment.Listener,
        ConversationsFragment.ConversationsFragmentInterface,
        PeopleFragment.PeopleFragmentInterface,
        PublicGroupsFragment.Listener,
        AvatarFragment.AvatarFragmentCallback,
        PreferredLanguageFragment.LanguageSelectionListener,
        FriendInvitationsFragment.FragmentInterface,
        PlayWithFragment.GroupSelectionListener,
        PrivateProfileFragment.ProfileCallbacks,
        PrivateGroupCreateFragment.FragmentCallback,
        PrivateGroupFragment.FragmentCallback,
        PublicGroupFragment.FragmentCallback,
        ConversationFragment.FragmentCallback,
        SettingsFragment.Listener,
        GameFragment.Callbacks,
        UserGroupListener,
        LevelListener,
        EventObservable.EventObserver {

    /** Typefaces of the app's text, from res/font. */
    object Fonts {
        val instance: Fonts get() = this

        val regularFont: Typeface by lazy { load(R.font.open_sans_regular) }
        val semiboldFont: Typeface by lazy { load(R.font.open_sans_semibold) }
        val boldFont: Typeface by lazy { load(R.font.open_sans_bold) }

        fun getTitleTypeface(): Typeface = boldFont
        fun getButtonTypeface(): Typeface = semiboldFont
        fun getBodyTypeface(): Typeface = regularFont

        private fun load(fontId: Int): Typeface = ResourcesCompat.getFont(App.context, fontId) ?: Typeface.DEFAULT
    }

    /** Colours the code applies to views, from res/values/colors.xml. */
    object Palette {
        val instance: Palette get() = this

        val actionButtonColor by color(R.color.plato_action_button)
        val chatBarTintColor by color(R.color.plato_chat_bar_tint)
        val darkTextColor by color(R.color.plato_dark_text)
        val darkBlueColor by color(R.color.plato_dark_blue)
        val darkGrayColor by color(R.color.plato_dark_gray)
        val grayTextColor by color(R.color.plato_gray_text)
        val grayOffColor by color(R.color.plato_gray_off)
        val offColor by color(R.color.plato_off)
        val messageSendOffColor by color(R.color.plato_message_send_off)
        val greenWinnerColor by color(R.color.plato_green_winner)
        val redLooserColor by color(R.color.plato_red_looser)
        val lighterGreenColor by color(R.color.plato_lighter_green)
        val mediumRedColor by color(R.color.plato_medium_red)
        val unlockedLevelTextColor by color(R.color.plato_unlocked_level_text)
        val rating1Color by color(R.color.plato_rating_1)
        val rating2Color by color(R.color.plato_rating_2)
        val rating3Color by color(R.color.plato_rating_3)
        val rating4Color by color(R.color.plato_rating_4)
        val rating5Color by color(R.color.plato_rating_5)
        val rating6Color by color(R.color.plato_rating_6)
        val rating7Color by color(R.color.plato_rating_7)

        fun filterColor(): Int = ContextCompat.getColor(App.context, R.color.plato_filter)

        private fun color(colorId: Int) = lazy { ContextCompat.getColor(App.context, colorId) }
    }

    /** Tint of the chat send button with text (active) and without (inactive). */
    object Colors {
        fun activeColor(): Int = ContextCompat.getColor(App.context, R.color.plato_active)
        fun inactiveColor(): Int = ContextCompat.getColor(App.context, R.color.plato_inactive)
    }

    companion object {
        val fonts: Fonts get() = Fonts
        val palette: Palette get() = Palette

        /** Keeps the screen on while a game is shown. */
        fun acquireScreenLock(activity: Activity) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        fun releaseScreenLock(activity: Activity) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /** The home tabs, in the order of the tab bar. */
    private val tabTags = listOf(ConversationsFragment::class.java.simpleName, GamesFragment::class.java.simpleName,
            PeopleFragment::class.java.simpleName, PublicGroupsFragment::class.java.simpleName, ShopFragment::class.java.simpleName)
    private val tabTitles = intArrayOf(R.string.home_fragment_title_chats, R.string.home_fragment_title_games,
            R.string.home_fragment_title_people, R.string.home_fragment_title_rooms, R.string.shop_fragment_title)

    private var tabLayout: TabLayout? = null
    private var levelNotifications: LevelNotificationsLayout? = null
    private var realm: Realm? = null
    private var groupFollow: PrivateGroupFollowManager? = null

    var billingManager: BillingManager? = null

    override val levelThrottle = ThrottledAction(1000L)

    /** The activity's Realm instance, for the group messages App stores while this screen lives. */
    val realmReference: WeakReference<Realm>
        get() = WeakReference(realm)

    /** Tag of the fragment shown in the container (fragments are tagged with their class name). */
    val currentFragmentTag: String?
        get() = currentFragment()?.tag

    val isOnConversations: Boolean
        get() = currentFragment() is ConversationsFragment

    /** The people screen shows the friends list (with its invitations). */
    val isPeopleListFiltered: Boolean
        get() = (currentFragment() as? PeopleFragment)?.isFriendsTabSelected() ?: false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildLayout())
        DeveloperTools.showDevOrStageButton(this)

        realm = Realm.getDefaultInstance()
        App.setActivity(this)
        billingManager = BillingManager(this)
        AppUpdateManager.checkForUpdates(this)

        if (savedInstanceState == null) {
            selectTab(0)
            openFromNotification(intent)
        }
        EventObservable.addObserver(EventObservable.Event.SHOW_REMINDER, this)
        EventObservable.addObserver(EventObservable.Event.SHOW_TOAST, this)
        EventObservable.addObserver(EventObservable.Event.LEVEL_NOTIFICATION, this)
        LevelThread.getInstance().addObserver(this, LevelObservable.Type.MAX_LEVEL_REACHED)

        // The home screen is up: the connection to the server starts here.
        App.initNetworkComponents()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFromNotification(intent)
    }

    /**
     * A notification's tap (InAppNotificationUtil's content intent) opens its conversation, or its
     * game; a push notification's (its extras passed on by SplashActivity) goes where
     * NotificationRouter sends it.
     */
    private fun openFromNotification(intent: Intent?) {
        val extras = intent?.extras ?: return
        val key = extras.getSerializable("InAppAddresseeKey")
                ?: return NotificationRouter.route(extras, { openConversation(it) }, { addressee, session -> openConversation(addressee, session) }, { onFindFriends() })
        openConversation(App.parseAddressee(key.toString()), intent.getSerializableExtra("InAppPSessionKey") as UUID?)
    }

    override fun onResume() {
        super.onResume()
        App.setActivity(this)
        refreshNetworkStatus()
    }

    override fun onDestroy() {
        EventObservable.removeObserver(EventObservable.Event.SHOW_REMINDER, this)
        EventObservable.removeObserver(EventObservable.Event.SHOW_TOAST, this)
        EventObservable.removeObserver(EventObservable.Event.LEVEL_NOTIFICATION, this)
        LevelThread.getInstance().removeObserver(this, LevelObservable.Type.MAX_LEVEL_REACHED)
        if (App.activityRef.get() === this) {
            App.setActivity(null)
        }
        realm?.close()
        realm = null
        super.onDestroy()
    }

    private fun buildLayout(): ViewGroup {
        val root = FrameLayout(this)
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL

        val container = FrameLayout(this)
        container.id = R.id.plato_container_main
        column.addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val tabs = TabLayout(this)
        tabs.id = R.id.plato_tab_layout
        for (title in tabTitles) {
            tabs.addTab(tabs.newTab().setText(title), false)
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) = showTab(tab.position)
        })
        column.addView(tabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        tabLayout = tabs
        root.addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Game choosers open over everything in this container.
        val chooser = FrameLayout(this)
        chooser.id = R.id.plato_container_chooser
        root.addView(chooser, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Level notifications (XP a game earned) show over the screens.
        val levels = LevelNotificationsLayout(this)
        root.addView(levels, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        levelNotifications = levels

        // DeveloperTools shows this button (its menu) once the developer gate is passed.
        val developerButton = android.widget.Button(this)
        developerButton.id = R.id.developer_button
        developerButton.text = "Developer"
        developerButton.visibility = android.view.View.GONE
        root.addView(developerButton, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return root
    }

    // region Navigation

    private fun currentFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.plato_container_main)

    private fun <T : Fragment> findTab(type: Class<T>): T? = type.cast(supportFragmentManager.findFragmentByTag(type.simpleName))

    private fun selectTab(position: Int) {
        val tab = tabLayout?.getTabAt(position)
        if (tab != null && !tab.isSelected) {
            tab.select()
        } else {
            showTab(position)
        }
    }

    /** Shows a home tab: the screens opened over the tabs are closed first. */
    private fun showTab(position: Int) {
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val tag = tabTags[position]
        if (currentFragment()?.tag == tag) {
            return
        }
        val fragment = fm.findFragmentByTag(tag) ?: when (position) {
            0 -> ConversationsFragment()
            1 -> GamesFragment()
            2 -> PeopleFragment()
            3 -> PublicGroupsFragment()
            else -> ShopFragment()
        }
        fm.beginTransaction().replace(R.id.plato_container_main, fragment, tag).commitNow()
        (fragment as? BaseFragment)?.onPrepare()
        refreshNetworkStatus()
    }

    /** Opens a screen over the current one; back returns to it. */
    private fun openFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.plato_container_main, fragment, fragment.javaClass.simpleName)
                .addToBackStack(fragment.javaClass.simpleName)
                .commit()
        // As for a tab: the new screen learns the connection state (a room follows itself then).
        supportFragmentManager.executePendingTransactions()
        refreshNetworkStatus()
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    /** The shown screen handles back itself first (a game, a popup); else the previous screen returns. */
    fun handleBackPress() {
        val fragment = currentFragment()
        if (fragment is BaseFragment && fragment.hasCustomBack()) {
            return
        }
        navigateBack()
    }

    fun navigateBack() {
        val fm = supportFragmentManager
        when {
            fm.backStackEntryCount > 0 -> fm.popBackStack()
            currentFragment()?.tag != tabTags[0] -> selectTab(0)
            else -> finish()
        }
    }

    /** A closed game leaves its screen: the one under it shows. */
    fun showNextFragment() {
        navigateBack()
    }

    override fun onNavigateBack() {
        navigateBack()
    }

    override fun onCreateGroup() {
        openFragment(PrivateGroupCreateFragment())
    }

    fun recreateActivity() {
        recreate()
    }

    /** A full-screen game hides the tab bar and the status bar. */
    override fun onFullScreenChanged(fullScreenEnabled: Boolean) {
        tabLayout?.visibility = if (fullScreenEnabled) android.view.View.GONE else android.view.View.VISIBLE
        if (fullScreenEnabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    // endregion

    // region Opening screens

    /** Individuals open their chat; groups open their group screen. */
    override fun openConversation(addressee: Addressee) {
        when (addressee) {
            is PrivateGroup -> openFragment(PrivateGroupFragment.newInstance(addressee.id))
            // A VIP room (the remote config's list) opens only for VIP, the unlimited-levels item
            // that VipPurchaseDialog sells; others get that offer.
            is PublicGroup -> if (RemoteConfigManager.isVipRoom(addressee.id) && !Inventory.hasUnlimitedLevels()) {
                PopupUtils.showRoomIsVipOnlyPopup(this)
            } else {
                openFragment(PublicGroupFragment.newInstance(addressee.id))
            }
            else -> openFragment(ConversationFragment.newInstance(addressee.key))
        }
    }

    /** With a session, the game of that session opens in its conversation. */
    override fun openConversation(addressee: Addressee?, sessionId: UUID?) {
        if (addressee == null) {
            return
        }
        if (sessionId != null) {
            openFragment(GameFragment.newInstance(addressee.key, sessionId, false))
        } else {
            openConversation(addressee)
        }
    }

    override fun onGameMessageClicked(message: GameMessage) {
        openConversation(message.addressee, message.sessionId)
    }

    fun joinGroupSession(group: Group, session: App.PSession) {
        openConversation(group, session.sessionId)
    }

    /** Starting a game goes through its settings (if it has any). */
    fun startNewGame(gameType: GameType, addressee: Addressee) {
        PopupUtils.showSettingsPopup(this, gameType, addressee)
    }

    override fun openCreateConversation() {
        selectTab(tabTags.indexOf(PeopleFragment::class.java.simpleName))
    }

    /** The header avatar opens the user's own profile. */
    override fun onViewClicked() {
        openFragment(PrivateProfileFragment())
    }

    override fun openPreferenceLanguage() {
        openFragment(PreferredLanguageFragment())
    }

    /** Links of the home screens name a game type: its game hub opens. */
    override fun openLink(link: String) {
        openFragment(GameHubFragment.newInstance(link))
    }

    fun openPlayWith(gameTypeId: String, playWithFriend: Boolean) {
        openFragment(PlayWithFragment.newInstance(gameTypeId, playWithFriend))
    }

    override fun openGameHub() {
        selectTab(tabTags.indexOf(GamesFragment::class.java.simpleName))
    }

    override fun openRooms() {
        selectTab(tabTags.indexOf(PublicGroupsFragment::class.java.simpleName))
    }

    override fun openBackupSettings() {
        openFragment(SettingsFragment.newInstance(SettingsFragment.Screen.BACKUP))
    }

    /** The rooms tab hands its guidelines URL when it is set up; the page opens only from its link (openGuidelinesUrl). */
    override fun openCommunityGuidelines(url: String?) {
    }

    override fun openGuidelinesUrl(url: String?) {
        if (url != null) {
            IntentUtils.openUrl(this, url)
        }
    }

    /** The People tab's invitations row opens the friend invitations screen. */
    override fun onFindFriends() {
        openFragment(FriendInvitationsFragment())
    }

    /** From the play-with screen a game of its game type starts in the group; from the groups page the group opens. */
    override fun onGroupSelected(group: PrivateGroup) {
        val gameType = (currentFragment() as? PlayWithFragment)?.arguments?.getString("game_type_id")?.let { GameTypeManager.getLatestGameType(it) }
        if (gameType != null) PopupUtils.instance.showSettingsPopup(this, gameType, group) else openConversation(group)
    }

    override fun onGroupSelected(group: PublicGroupTable) {
        openFragment(PublicGroupFragment.newInstance(group.publicGroupId))
    }

    override fun onFriendSelected(friend: Individual, isAFriend: Boolean) {
        openConversation(friend)
    }

    fun openAvatars(avatarsType: AvatarFragment.AvatarsType, title: String?) {
        val avatarFragment = AvatarFragment()
        avatarFragment.setAvatarsType(avatarsType)
        avatarFragment.setTitle(title)
        AvatarFragment.applyTransitions(avatarFragment, this)
        openFragment(avatarFragment)
    }

    /** The chosen avatar goes to the picture screen that opened the avatars. */
    override fun onAvatarSelected(index: Int) {
        supportFragmentManager.popBackStackImmediate()
        (currentFragment() as? BasePictureEditFragment)?.customizeAvatar(index)
    }

    fun openPublicProfileDetail(individual: Individual, session: App.PSession?, addressee: Addressee?,
                                reportParams: com.belberix.ReportUserPoster.Params?, ableToSendFriendRequest: Boolean) {
        openFragment(PublicProfileFragment.newInstance(individual, session, addressee, reportParams, ableToSendFriendRequest))
    }

    override fun onSettingsRequested() {
        openFragment(SettingsFragment.newInstance(SettingsFragment.Screen.MAIN))
    }

    override fun onInventoryRequested() {
        showMyCollection()
    }

    fun showMyCollection() {
        openFragment(MyCollectionFragment())
    }

    fun openShopCategory(title: String, categoryId: Long) {
        openFragment(ShopCategoryFragment.newInstance(title, categoryId, null, null, null, null, null))
    }

    fun openGameUpgrade(gameType: GameType, fromConversationWithIndividual: Individual?) {
        openFragment(ShopCategoryFragment.newInstance(gameType.localeData.title, SKUCategory.GAME_UPGRADE.id, null, gameType.id,
                null, null, fromConversationWithIndividual))
    }

    override fun onShowItemPurchase(game: GameType, purchaseReceiptId: Long?, session: App.PSession?, addressee: Addressee?, rewardedFrom: Individual?) {
        openFragment(ShopCategoryFragment.newInstance(game.localeData.title, SKUCategory.GAME_UPGRADE.id, purchaseReceiptId, game.id,
                session, addressee, rewardedFrom))
    }

    /** Game upgrades to give (to the receiver, when one is chosen). */
    fun openGiftFlow(receiver: Individual? = null) {
        openFragment(GameUpgradesFragment.newInstance(receiver))
    }

    fun openSelectFriend(giftSkuId: Long) {
        openFragment(SelectFriendFragment.newInstance(giftSkuId))
    }

    override fun onAccountScreenSelected(screen: SettingsFragment.Screen) {
        openFragment(SettingsFragment.newInstance(screen))
    }

    override fun onAccountBackupScreenSelected(screen: SettingsAccountBackupFragment.Screen) {
        openFragment(SettingsAccountBackupFragment.newInstance(screen))
    }

    override fun onLinksAvailable(links: List<String>) {
        // Links open through IntentUtils.openUrl when tapped; nothing to prepare.
    }

    override fun onUpdateRequested() {
        IntentUtils.openPlayStoreListing(this, packageName)
    }

    override fun onBlockedUsersOpened() {
        openFragment(unnamed.BlockedListFragment())
    }

    override fun onLanguageSelected(preferredLanguage: PreferredLanguage) {
        navigateBack()
        findTab(PublicGroupsFragment::class.java)?.forceRefreshPublicGroups()
    }

    override fun editMembers(group: PrivateGroup) {
        openFragment(PrivateGroupMemberEditFragment.newInstance(group.id))
    }

    override fun editGroup(group: PrivateGroup) {
        openFragment(PrivateGroupEditFragment.newInstance(group.id.toString()))
    }

    override fun reportGroup(group: PrivateGroup) {
        openFragment(PrivateGroupMemberReportFragment.newInstance(group.id))
    }

    override fun addMember(group: PrivateGroup) {
        openFragment(PrivateGroupMemberAddFragment.newInstance(group.id))
    }

    override fun reportMember(addressee: Group) {
        openFragment(ReportOldGroupMemberFragment.newInstance(addressee.key))
    }

    override fun onFollowed() {
        refreshPublicGroups()
    }

    override fun onConversationChanged(addressee: Addressee?) {
        refreshConversations()
    }

    override fun onTabDotsChanged(dotHidden: Boolean) {
        val position = tabTags.indexOf(PeopleFragment::class.java.simpleName)
        val title = getString(tabTitles[position])
        tabLayout?.getTabAt(position)?.text = if (dotHidden) title else "$title \u2022"
    }

    // UserGroupListener (GroupFollowContract): the group screens drive the open group's follow

    override fun onClear() {
        groupFollow?.updateFollowing(false)
    }

    override fun onRefresh() {
        groupFollow?.unfollow()
    }

    override fun onStateChanged(isEnabled: Boolean) {
        groupFollow?.followEnabled = isEnabled
    }

    /** The group screen (connected) or its edit screen asks for the group to be followed. */
    override fun onGroupJoined(group: PrivateGroup) {
        groupFollow?.updateFollowing(true)
    }

    /** A group screen loaded its group (the id is the group's). */
    override fun onUserRemoved(userId: UUID) {
        groupFollow = PrivateGroupFollowManager(userId)
    }

    // endregion

    // region Updates from App (network and database)

    fun refreshAllViews() {
        refreshConversations()
        refreshGroups()
        refreshPublicGroups()
        refreshGameHubDefault()
        refreshNetworkStatus()
    }

    fun refreshBillingInventory() {
        Inventory.requestInventory()
    }

    /** The shown screen's network bar follows the connection. */
    fun refreshNetworkStatus() {
        val fragment = currentFragment() as? BaseFragment ?: return
        if (NetworkUtils.isConnected()) {
            fragment.hideNetworkBar()
        } else {
            fragment.showNetworkBar()
        }
    }

    fun refreshFragmentsOnUi() {
        refreshConversations()
        refreshGameHubDefault()
    }

    fun refreshConversations() {
        findTab(ConversationsFragment::class.java)?.onEvent(EventObservable.Event.PSESSIONS_UPDATE, null)
    }

    /** The conversations list's header shows the count the server sent (App.lastMaintenanceTime). */
    fun refreshMaintenanceBanner() {
        findTab(ConversationsFragment::class.java)?.updateOnlineUsersCount()
    }

    fun refreshGroups() {
        findTab(PeopleFragment::class.java)?.refreshGroups()
    }

    fun refreshPublicGroups() {
        findTab(PublicGroupsFragment::class.java)?.refreshPublicGroups()
    }

    fun refreshGameHubDefault() {
        findTab(GamesFragment::class.java)?.refreshGames()
    }

    fun refreshAfterGameHub(conversation: Conversation?) {
        refreshConversations()
        (currentFragment() as? GameHubFragment)?.refreshRankedGames(conversation)
        refreshGameHubDefault()
    }

    fun refreshIndividuals(individuals: List<Addressee>) {
        findTab(ConversationsFragment::class.java)?.onProfilesUpdated(individuals)
        findTab(PeopleFragment::class.java)?.refreshFriendsList()
        (currentFragment() as? ConversationFragment)?.onProfilesUpdated(individuals)
        (currentFragment() as? BaseGroupFragment)?.onProfilesUpdated(individuals.filterIsInstance<Individual>())
    }

    fun refreshGroupInConversations(group: Addressee) {
        findTab(ConversationsFragment::class.java)?.onProfilesUpdated(listOf(group))
    }

    fun updateMessageStatus(localId: Long, recipient: Addressee, status: Message.Status) {
        val fragment = currentFragment() as? ConversationFragment ?: return
        if (fragment.addressee == recipient) {
            fragment.onMessageStatusChanged(localId, status)
        }
    }

    fun updateConversationStatus(individual: Individual, status: NetworkUtils.Status) {
        (currentFragment() as? ConversationFragment)?.onOnlineStatusChanged(status, individual)
    }

    fun refreshConversationWithIndividual(individual: Individual, isTyping: Boolean) {
        (currentFragment() as? ConversationFragment)?.onIsTypingChanged(individual, isTyping)
    }

    /**
     * A message shows on the open screen of its conversation (chat, group or game); false when that
     * screen is not open.
     */
    fun addMessageToUi(message: Message): Boolean {
        val fragment = currentFragment()
        if (fragment is ConversationFragment && fragment.isFromAddressee(message)) {
            fragment.onMessageAdded(message)
            return true
        }
        if (fragment is BaseGroupFragment && fragment.currentAddressee() == message.addressee) {
            fragment.onNewMessage(message)
            return true
        }
        // A game's chat shows the texts of its conversation (bubbles while the chat is closed);
        // the results the server sends when the game ends show on its game-over screen.
        if (fragment is GameFragment && fragment.isCurrentAddressee(message.addressee)) {
            if (message is StatsUpdateMessage && fragment.isCurrentSession(message.sessionId)) {
                fragment.updateGameStats(message.session)
            }
            if (message is ChatTextMessage) {
                fragment.addMessage(message)
                return true
            }
        }
        return false
    }

    /** A message from the bot shows in its chat when that chat is open. */
    fun addGroupMessageFromServer(message: ChatTextMessage, sender: Individual?) {
        val fragment = currentFragment() as? ConversationFragment ?: return
        if (fragment.addressee == sender) {
            fragment.onMessageAdded(message)
        }
    }

    fun refreshPublicGroupFragment(id: UUID) {
        (currentFragment() as? BaseGroupFragment)?.refreshContent()
        refreshPublicGroups()
    }

    fun refreshTables(tables: List<PublicGroupTable>, groupId: UUID) {
        (currentFragment() as? BaseGroupFragment)?.updateTables(tables, groupId)
    }

    fun showServerAlert(text: String) {
        if (!isFinishing) {
            MessageDialog(this, getString(R.string.app_name), R.drawable.plato_official_icon, text).show()
        }
    }

    /** The server asks the client to reload: local views are drawn again from the stored data. */
    fun onServerCommand() {
        refreshAllViews()
    }

    fun showMustUpdateDialog() {
        PopupUtils.showMustUpdatePlatoDialog(this, { IntentUtils.openPlayStoreListing(this, packageName) }, { finish() })
    }

    /** Toasts posted by App.postToast (from any thread), level notifications, and reminders a finished game asks for (GameView.getReminderType). */
    override fun onEvent(event: EventObservable.Event, payload: EventObservable.EventPayload?) {
        if (event == EventObservable.Event.SHOW_TOAST && payload is EventPayload) {
            val text = payload.message ?: getString(payload.code, *(payload.formatArgs ?: emptyArray()))
            runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
            return
        }
        // XP a game earned: the user's XP now, the XP earned and why (GameStatePacket's fields).
        if (event == EventObservable.Event.LEVEL_NOTIFICATION) {
            (payload as? LevelNotificationDeliverable)?.xpUpdateMessage?.let {
                levelNotifications?.addNotification(LevelNotificationPresenter.LevelNotificationParams(it.gameId, it.xpBefore, it.xpAfter, it.xpBonus))
            }
            return
        }
        if (event != EventObservable.Event.SHOW_REMINDER) {
            return
        }
        when ((payload as? EventPayload)?.message) {
            "SocialNetworkReminder" -> PopupUtils.showBackupAccountReminder(this) {
                ReminderSettings.markDismissed()
                openBackupSettings()
            }
            "RateAppRepeatReminder" -> PopupUtils.showRateAppReminder(this) {
                RateAppTimer.recordRateShown()
                IntentUtils.rateApp(this)
            }
        }
    }

    /** Reaching the last free level offers unlimited levels (LevelThread posts from its own thread). */
    override fun onLevelChanged(type: LevelObservable.Type) {
        when (type) {
            LevelObservable.Type.MAX_LEVEL_REACHED -> runOnUiThread { PopupUtils.showUnlimitedLevelsDialog(this) }
            else -> {}
        }
    }

    // endregion
}
