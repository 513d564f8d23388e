/*
 * Shows one private group's chat, keeping it in step with the group's locally stored record
 * through Realm change listeners. onCreate finds the group by the "group_id" string, first in the
 * arguments and then in the saved state. onCreateView then calls loadGroupData, which loads the
 * record, the member list, the members holding manager roles and the notification settings from
 * the fragment's own Realm. Changes to those results rebuild the group, fetch the membership
 * policy again, or recolor the message list. The policy decides which entries the overflow menu
 * offers, and onDestroy detaches every listener before closing the Realm.
 */
package com.belberix.ui.full

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.game.type.GameTypeManager
import com.belberix.messages.Message
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.GroupMembershipPolicy
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PrivateGroupDAO
import com.belberix.rooms.PrivateMembership
import com.belberix.ui.customview.chooser.MultipleChooser
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util
import com.plato.android.R
import plato.lib.common.UUID
import unnamed.BaseMessage
import unnamed.GroupMembershipKey
import unnamed.GroupSettings
import unnamed.GroupsAsyncDB
import unnamed.ListMenuPopup
import unnamed.LogDispatcher
import unnamed.PerfTracer
import unnamed.PrivateGroupEntity
import unnamed.GameType
import unnamed.UserGroupListener
import unnamed.ChatTextMessage
import io.realm.RealmChangeListener
import io.realm.RealmResults
import java.util.ArrayList

/**
 * Older messages requested through loadMessagesBefore come back through the MessageListCallback
 * method onMessagesReady.
 */
class PrivateGroupFragment : BaseGroupFragment(), GroupManager.MessageListCallback {
    /**
     * First assigned in onCreate by restoreGroup, then replaced with a fresh PrivateGroup whenever
     * loadGroupData or groupChangeListener reads the stored record.
     */
    lateinit var privateGroup: PrivateGroup
    private var notificationSettings: GroupSettings? = null
    private var membershipPolicy: GroupMembershipPolicy? = null

    /**
     * Opened when the fragment is constructed and closed only in onDestroy; every record and
     * result set below is read from it, so they are usable only while it stays open.
     */
    private val realm = RealmData.openRealm()
    private var groupRecord: PrivateGroupEntity? = null

    /**
     * Registered on groupRecord in loadGroupData and removed in onDestroy or leaveGroup.
     */
    private val groupChangeListener = RealmChangeListener<PrivateGroupEntity> {
        // A null groupRecord, or one whose isValid() is not true, is handled as the user having been
        // removed. Otherwise the group is rebuilt from the record and the policy is fetched again.
        if (groupRecord?.isValid() != true) {
            onUserHaveBeenKicked()
        } else {
            groupRecord?.let { privateGroup = PrivateGroup(it) }
            updateAddresseeText()
            updateMyPolicy()
        }
    }

    /**
     * Runs only once the member query has loaded, and refreshes the policy only when the current
     * user appears in the list.
     */
    private val membersChangeListener = RealmChangeListener<RealmResults<GroupMembershipKey>>{
        //If me in members list refresh my policy
        if (members?.isLoaded() == true)
            refreshIfMember()
    }

    private var members: RealmResults<GroupMembershipKey>? = null
    private var roleMembers: RealmResults<GroupMembershipKey>? = null
    private var callback: FragmentCallback? = null
    private var chooserHost: UserGroupListener? = null

    /**
     * getSenderColor reads roleMembers, so any change in who holds a manager role redraws the
     * whole adapter to repaint sender colors.
     */
    private var coloredRolesChangeListener = RealmChangeListener<RealmResults<GroupMembershipKey>> {
        roleMembers?.let { if (it.isLoaded()) {
            withMainActivity { conversationAdapter?.notifyDataSetChanged() }
        } }
    }

    /**
     * Used to query roleMembers, so only owners, admins and moderators can receive a role color in
     * getSenderColor.
     */
    private val managerRoles = listOf(
    PrivateMembership.OWNER,
    PrivateMembership.ADMIN,
    PrivateMembership.MODERATOR)

    /**
     * Built once at construction from the base class's list, with PRIVATE_GROUP_LIST added in
     * front, and returned by the subscribedEvents override below.
     */
    private val eventTypes = listOf(EventObservable.Event.PRIVATE_GROUP_LIST) + super.subscribedEvents

    //Interface to communicate with the containing activity
    interface FragmentCallback {
        fun editMembers(group: PrivateGroup)

        fun editGroup(group: PrivateGroup)

        fun reportGroup(group: PrivateGroup)

        fun addMember(group: PrivateGroup)
    }

    //overriding events we listen to
    override val subscribedEvents: List<EventObservable.Event>
        get() = eventTypes

    fun onFollowGroup() {
        chooserHost?.onGroupJoined(privateGroup) }

    // As a room does: the group is followed while connected; a lost connection clears the follow.
    override fun hideNetworkBar() {
        super.hideNetworkBar()
        if (NetworkUtils.isConnected()) onFollowGroup()
    }

    /**
     * Each time the network bar appears, the host is told to clear through onClearRequested.
     */
    override fun showNetworkBar() {
        super.showNetworkBar()
        onClearRequested()
    }

    override fun currentAddressee(): Addressee {
        return privateGroup
    }

    override fun availableGameTypes(): Array<GameType> {
        return GameTypeManager.gameTypes
    }


    fun onClearRequested() {
        chooserHost?.onClear()
    }

    //Menu flow to handle toggling private Group notifications
    private fun getNotificationsMenuItem() : ListMenuPopup.ListMenuItem? {
        // Returns null until the membership policy has arrived, so the menu then has no mute
        // entry. Example: if isOnline() is true, the entry reads "disable", and tapping it sets
        // both online and notify to false and passes an empty array. If isOnline() is false, all
        // three values flip and the array holds 51. When the settings are null, the label defaults
        // to "disable" and a tap does nothing.
        var notificationMenuItem : ListMenuPopup.ListMenuItem? = null
        val notificationSettings = notificationSettings?.clone()

        val notificationText = if (notificationSettings?.isOnline() == false) { R.string.plato_enable_notifications  }
                               else { R.string.plato_disable_notifications }
        val membership = membershipPolicy?.let { PrivateMembership
                .fromOrdinal(it.membership)
                .membershipId }

        membership?.let {
            notificationMenuItem = ListMenuPopup.ListMenuItem(notificationText) {
                if (notificationSettings != null) {
                    val newOnlineVal = !notificationSettings.isOnline()
                    notificationSettings.updateMessagesOnline(newOnlineVal)
                    notificationSettings.updateMessagesNotify(newOnlineVal)

                    val disableAppNotification = if (newOnlineVal) { arrayOf(51L) }
                                                 else { arrayOf<Long>() }

                    applyNotificationSettings(notificationSettings, disableAppNotification, membership)
                }
            }
        }
        return notificationMenuItem
    }

    /**
     * Must run after privateGroup is set, since the queries use its id. The group is rebuilt from
     * the stored record before the notification settings and role members are looked up.
     */
    private fun loadGroupData() {
        //Load saved group object
        groupRecord = PrivateGroupDAO.getPrivateGroup(realm, privateGroup.id.toString())

        // Attach change listeners to the group and its members
        members =  PrivateGroupDAO.findMembersByGroup(realm, privateGroup.id)

         groupRecord?.let {
            it.addChangeListener(groupChangeListener)
            privateGroup = PrivateGroup(it)
        }

        members?.addChangeListener(membersChangeListener)

        //Get notification so we can get status
        this.notificationSettings = PrivateGroupDAO.getNotificationSettings(realm, privateGroup.id)

        roleMembers = PrivateGroupDAO.findMembersByMemberships(realm,privateGroup.id,managerRoles).also {
            it?.addChangeListener(coloredRolesChangeListener)
        }
    }

    /**
     * Asynchronous: membershipPolicy stays at its previous value, or null, until the callback
     * assigns it. The menu's policy-based items and the mute item depend on it.
     */
    private fun updateMyPolicy() {
        //get membership policy
        GroupManager.instance.fetchMembershipPolicy(privateGroup.id) { membershipPolicy = it }
    }

    /**
     * Returns false, instead of throwing, when asked before restoreGroup has assigned the group.
     */
    fun matchesGroup(groupId: UUID): Boolean {
        return ::privateGroup.isInitialized && privateGroup.id == groupId
    }

    //called by listeners
    private fun refreshIfMember() {
        // Matches on publicUserUuid against the current user's public id; nothing happens when no
        // member matches.
        val mem = members?.firstOrNull { it.publicUserUuid == App.me.publicId }
        mem?.let {
            updateMyPolicy()
        }
    }

    //when user is removed
    private fun onUserHaveBeenKicked() {
        // The dialog is shown only when the main activity is available, but goBack runs in either
        // case.
        withMainActivity { mainActivity ->
            PopupUtils.instance.showTitledDialog(mainActivity,
                    R.string.private_group_you_kicked_title,
                    getString(R.string.private_group_you_kicked_description),
                    R.string.plato_ok)

        }
        goBack()
    }

    //if backstack doesn't recreate the fragment with ID in the outState
    private fun restoreGroup(inState: Bundle?): Boolean {
        // Returns true only when the id is present and the group is found in the Realm. The id
        // string is parsed as a UUID for the host notification, while the lookup uses the raw
        // string.
        var successfully = false
        val groupId = inState?.getString("group_id")
        groupId?.let {

            val uuidGroupId = UUID.fromString(groupId)
            //create private group from Realm Private group
            GroupManager.instance.findPrivateGroup(realm, groupId)?.let {
                privateGroup = it
                chooserHost?.onUserRemoved(uuidGroupId)
                successfully = true

            }
        }
        return successfully

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement both FragmentCallback and UserGroupListener; a failed cast is
        // rethrown with a message naming the requirement.
        try {
            this.callback = context as FragmentCallback
            this.chooserHost = context as UserGroupListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement PrivateGroupFragment.FragmentCallback and GroupFollowContract")
        }
    }

    /**
     * Clearing both references keeps menu actions and lifecycle callbacks from reaching an
     * activity that is gone.
     */
    override fun onDetach() {
        super.onDetach()
        callback = null
        chooserHost = null
    }

    override fun onResume() {
        super.onResume()
        // Paired with the onStateChanged(false) calls made before the menu hands control to the
        // host.
        chooserHost?.onStateChanged(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val restored = restoreGroup(this.arguments)

        // Saved state is tried only when the arguments did not yield a group.
        if(!restored  && !restoreGroup(savedInstanceState)) {
            // Group could be restored neither from arguments nor from saved state
            handleMissingGroupId(true)
        }
    }

    /**
     * The games and catalog buttons open the same chooser popup, anchored to the chat box
     * container, on different pages.
     */
    override fun setupChatBox(rootView: View): EditText {
        val chatBoxContainer  = rootView.findViewById<View>(R.id.plato_container_conversation_chat_box)
        val chatBoxText =  super.setupChatBox(rootView)
        val gamesButton = rootView.findViewById<SimpleDraweeView>(R.id.plato_button_games)
        val catalogButton = rootView.findViewById<ImageView>(R.id.plato_button_catalog)

        gamesButton.setOnClickListener { showChooserPopup(chatBoxContainer, MultipleChooser.Page.GAMES) }
        catalogButton.setOnClickListener { showChooserPopup(chatBoxContainer, MultipleChooser.Page.SHOP) }
        return chatBoxText
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The trace is stopped on both return paths.
        val trace = PerfTracer.startTrace("PrivateGroupFragment.onCreateView")

        //Set Private Group Realm Access at start
        loadGroupData()

        //handle private group for if user is removed or invalid state
        if( groupRecord == null )  {
            // When the record is missing, no view is created and the fragment leaves at once.
            onUserHaveBeenKicked()
            trace.stop()
            return null
        }

        //get membership policy
        updateMyPolicy()

        val layoutView = super.onCreateView(inflater, container, savedInstanceState)

        //Load group tables
        GroupsAsyncDB.instance.loadTables(privateGroup.id) { tables, groupId ->  updateTables(tables, groupId) }
        App.markConversationRead(privateGroup)

        updateChooserPopup()

        trace.stop()
        return layoutView
    }

    override fun onChatBoxReady(rootView: View) {
        val chatBoxContainer = rootView.findViewById<View>(R.id.plato_container_conversation_chat_box)
        val backButton = rootView.findViewById<View>(R.id.plato_button_back) as ImageButton
        val menuButton = rootView.findViewById<View>(R.id.plato_button_menu) as ImageButton

        backButton.setOnClickListener {
            //hide keyboard when back button is pressed
            Util.hideKeyboardForFragment(this)
            // Set before the back press so the pending popup dismissal is known when the fragment
            // goes away.
            popupDismissPending = true
            activity?.onBackPressed()
        }

        menuButton.visibility = View.VISIBLE
        // The menu is rebuilt on every tap, so it reflects the policy and settings current at that
        // moment.
        menuButton.setOnClickListener { setMenu(menuButton) }

        val createGameText = rootView.findViewById<TextView>(R.id.create_game_text_view)
        createGameText.typeface = MainActivity.Fonts.instance.boldFont
        createGameText.setOnClickListener{ showChooserPopup(chatBoxContainer, MultipleChooser.Page.GAMES) }
    }

    /**
     * Items in order are edit group and add member (each only if the policy allows), edit members,
     * the mute toggle when available, report, and leave. Except for leave, each action first tells
     * the host the state is inactive and then hands the group to the callback.
     */
    private fun setMenu(view: View) {
        //get menu buttons to be displayed
        val items = ArrayList<ListMenuPopup.ListMenuItem>()

        //If user can edit the group display ability to edit it
        membershipPolicy?.let { if (it.canEditGroup()) {
            items.add(ListMenuPopup.ListMenuItem(R.string.private_group_edit_group) {
                chooserHost?.onStateChanged(false)
                callback?.editGroup(privateGroup)
            })
        }}

        //If user can add members display ability to add members
        membershipPolicy?.let { if (it.canAddMembers()) {
            items.add(ListMenuPopup.ListMenuItem(R.string.plato_add_member) {
                chooserHost?.onStateChanged(false)
                callback?.addMember(privateGroup) })
        }}

        //Add edit members sub view to menu
        items.add(ListMenuPopup.ListMenuItem(R.string.plato_edit_members) {
            chooserHost?.onStateChanged(false)
            callback?.editMembers(privateGroup)
        })

        // Decides which group Mute/Unmute button to show
        val notificationMenu = getNotificationsMenuItem()
        notificationMenu?.let { items.add(it) }

        items.add(ListMenuPopup.ListMenuItem(R.string.plato_report_title) {
            chooserHost?.onStateChanged(false)
            callback?.reportGroup(privateGroup) })

        items.add(ListMenuPopup.ListMenuItem(R.string.plato_leave_group) {

            // Leaving happens only after the confirmation popup accepts.
            PopupUtils.instance.setLeavePrivateGroup(activity)
            {  leaveGroup()  }
        })

        context?.let { ListMenuPopup(it, view).showItems(items) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same key that restoreGroup reads and newInstance writes.
        outState.putString("group_id", privateGroup.id.toString())
    }

    fun getConversationItems(): List<ChatTextMessage>? {
        // Only chat text messages are returned; other message kinds in the adapter are dropped.
        return conversationAdapter?.getMessages()?.filterIsInstance<ChatTextMessage>()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Listeners are removed before the Realm is closed, so none of them runs against a closed
        // Realm.
        chooserHost?.onRefresh()

        //remove change listeners
        groupRecord?.removeAllChangeListeners()
        members?.removeAllChangeListeners()
        roleMembers?.removeAllChangeListeners()
        realm.close()
    }

    /**
     * Returns the role color of a manager sender, or the fallback i. Example: the current user is
     * matched by publicId and other senders by id, both compared as strings with publicUserId
     * among roleMembers. If a matched member has no membership, or that membership hasNoColor(), i
     * is returned.
     */
    override fun getSenderColor(sender: Individual, i: Int): Int {

        //Determines if individual is not current user
        val senderId = when (sender) {
            App.me -> App.me.publicId.toString()
            else -> sender.id.toString()
        }

        roleMembers?.let{ mems ->
            mems.firstOrNull { it.publicUserId == senderId }?.let{
                val mem = it.membership ?: return i
                if (!mem.hasNoColor()) return mem.colorResId
            }
        }
        return i
    }

    //region Networking
    override fun loadMessagesBefore(lastMessageId: Long) {
        // Passing this as the callback routes the loaded page to onMessagesReady.
        SQLiteThread.instance.loadPrivateGroupMessages(privateGroup, true, lastMessageId, this)
    }

    override fun sendChatText(messageToSent: String) {
        GroupManager.instance.sendPrivateGroupMessage(messageToSent, privateGroup)
    }

    override fun onMessagesReady(olderMessages: ArrayList<Message>) {
        loadingMore = false
        // Measured before prepending, so only the first page scrolls to the newest message; later
        // pages keep the reader's position.
        val isEmpty = this.conversationAdapter?.itemCount == 0

        this.conversationAdapter?.prependMessages(olderMessages)
        if (isEmpty) {
            scrollListToLastMessage()
        }
        updateChooserPopup()

    }
    /**
     * The local settings are written only after the server accepts the update, and the success
     * toast follows that write. A failure is only logged, leaving the stored settings unchanged.
     */
    private fun applyNotificationSettings(settings: GroupSettings, disabledApps: Array<Long>, membership: Long) {
        NetworkUtils.instance.updateGroupMembers(privateGroup.id,
                null, membership, disabledApps,
                successCallback = {
                    PrivateGroupDAO.upsertNotificationSettings(settings) {
                        withMainActivity {
                            showToastResId(R.string.private_group_notification_update_success)
                        }
                    }
                }, errorCallback = {
            LogDispatcher.logWarning("Failed to update notifications. $it", "error")
        })
    }

    private fun leaveGroup(){
        // The group listener is dropped first so that changes to the record after leaving do not
        // reach groupChangeListener and show the removed dialog.
        groupRecord?.removeAllChangeListeners()
        GroupManager.instance.leavePrivateGroup(privateGroup.id)
        this.activity?.onBackPressed()
    }

    override fun onEvent(eventType: EventObservable.Event, eventPayload: EventObservable.EventPayload?) {
        super.onEvent(eventType, eventPayload)
        when (eventType) {
            // A change in the private group list may change this user's role, so the policy is
            // fetched again.
            EventObservable.Event.PRIVATE_GROUP_LIST -> this.updateMyPolicy()
            else -> {}
        }
    }

    companion object {
        val tag: String = PrivateGroupFragment::class.java.simpleName

        fun newInstance(groupId: UUID): PrivateGroupFragment {
            val bundle = Bundle().apply {
                // onCreate reads this argument through restoreGroup.
                putString("group_id", groupId.toString())
            }
            val fragment = PrivateGroupFragment().apply {
                arguments = bundle
            }
            return fragment
        }
    }

}
