/*
 * Builds a two-page people screen: a pager holding a friends list and a private-groups list, tab
 * headers that carry notification dots, and a floating button whose action depends on the current
 * page. onCreateView wires the pager, the tabs and both lists. A realm opened together with the
 * fragment supplies the group entities, and the friend and group change events reload the matching
 * list. Dot visibility is reported to the host through notifyTabDotsChanged, restored from
 * NotificationDotsKeeper in onActivityCreated and saved back to it in onDestroyView. The host
 * activity must implement PeopleFragmentInterface, which receives requests to create or select a
 * group, open a conversation and find friends.
 */
package com.belberix.ui.full

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.friends.Friend
import com.belberix.friends.FriendUtils
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.network.Network
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PrivateGroupDAO
import com.belberix.ui.adapter.FriendsAdapter
import com.belberix.ui.adapter.PrivateGroupsAdapter
import com.belberix.ui.customview.CustomFontTabLayout
import com.belberix.ui.customview.dialog.ActionAlertDialogBuilder
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.belberix.utils.NotificationDotsKeeper
import com.belberix.utils.PopupUtils
import unnamed.LogDispatcher
import unnamed.NotificationTab
import unnamed.PeoplePagerAdapter
import unnamed.PerfTracer
import unnamed.PrivateGroupEntity
import java.util.ArrayList

class PeopleFragment : BaseFragment() {

    companion object {

        /**
         * Returns the simple class name, so the tag stays equal to the class name after a rename.
         */
        val tag: String
            get() = simpleName
        private val simpleName = PeopleFragment::class.java.simpleName
    }

    /**
     * Page index, compared through ordinal against both the pager's currentItem and the tab
     * layout's tab positions, so the declaration order must match the page order built by
     * PeoplePagerAdapter.
     */
    enum class Tab {
        FRIENDS, // 0
        GROUPS   // 1
    }

    /**
     * Group entities are read from the realm once in setupGroupsView, and refreshGroups rebuilds
     * the PrivateGroup wrappers from this list on each call.
     */
    var privateGroups: List<PrivateGroupEntity> = ArrayList()

    var pager: ViewPager? = null
    /**
     * Opened when the fragment is constructed and closed in onDestroy, so it outlives any single
     * view instance between onCreateView and onDestroyView.
     */
    private val realm = RealmData.openRealm()

    override val subscribedEvents: List<EventObservable.Event>
        get() = eventTypes

    var groupsRecyclerView: VerticalDecoratedRecyclerView? = null
    var friendsRecyclerView: VerticalDecoratedRecyclerView? = null

    var listener: PeopleFragmentInterface? = null

    private var groupsDot: NotificationTab? = null
    private var friendsDot: NotificationTab? = null
    private var addButton: FloatingActionButton? = null

    /**
     * Adds this screen's friend and group events to the base class subscriptions; onEvent
     * dispatches only these two and ignores the rest.
     */
    private val eventTypes = mutableListOf(EventObservable.Event.FRIENDS_CHANGED, EventObservable.Event.PRIVATE_GROUP_LIST).also { types ->
        types.addAll(super.subscribedEvents)
    }

    /**
     * Gives false while the pager is null, so with no view the add button takes the create-group
     * branch.
     */
    fun isFriendsTabSelected(): Boolean {
        return Tab.FRIENDS.ordinal == pager?.currentItem
    }

    override fun onDestroyView() {

        // Dot states are collected before the dot views are nulled below; if the order were
        // reversed, an empty list would be saved.
        val dots = ArrayList<NotificationDotsKeeper.DotState>()
        groupsDot?.let {
            dots.add(NotificationDotsKeeper.DotState(NotificationDotsKeeper.DOT.GROUPS_LIST, it.isDotShown))
        }
        friendsDot?.let {
            dots.add(NotificationDotsKeeper.DotState(NotificationDotsKeeper.DOT.FRIENDS_LIST, it.isDotShown))
        }
        NotificationDotsKeeper.instance.saveDotStates(context, dots)

        // Detaching the adapters, pager adapter and click listener drops the references the
        // released views hold back to this fragment.
        groupsRecyclerView?.adapter = null
        groupsRecyclerView = null

        friendsRecyclerView?.adapter = null
        friendsRecyclerView = null

        pager?.adapter = null
        pager = null

        groupsDot = null
        friendsDot = null

        addButton?.setOnClickListener(null)
        addButton = null

        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing here pairs with the open at construction; buildPrivateGroups must not run after
        // this point.
        realm.close()
    }

    override fun onPause() {
        super.onPause()
        GroupManager.instance.followGroups()
    }

    override fun onResume() {
        super.onResume()
        Network.sendHeartbeat()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The friends dot is shown directly, while the groups dot goes through
        // notifyUserAboutChangesOnGroupsTab, which skips it when the groups page is already
        // current.
        if (NotificationDotsKeeper.instance.isDotEnabled(context, NotificationDotsKeeper.DOT.FRIENDS_LIST)) {
            friendsDot?.showDot()
        }

        if (NotificationDotsKeeper.instance.isDotEnabled(context, NotificationDotsKeeper.DOT.GROUPS_LIST)) {
            notifyUserAboutChangesOnGroupsTab()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Fails fast with a clearer message if the host context does not implement the
            // callback interface.
            listener = context as PeopleFragment.PeopleFragmentInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement PeopleFragmentInterface")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The trace covers inflation plus all three setup steps and is stopped just before the
        // view is returned.
        val trace = PerfTracer.startTrace("PeopleFragment.onCreateView")
        val rootView = inflater.inflate(R.layout.plato_fragment_people, container, false)

        val title = rootView.findViewById<View>(R.id.plato_header_title) as TextView
        title.text = rootView.context.getText(R.string.home_fragment_title_people)
        title.typeface = MainActivity.Fonts.instance.semiboldFont

        // setPeopleViews runs first because it creates the tab dots that later callbacks from the
        // friends adapter update.
        setPeopleViews(rootView)
        setFriends(rootView)
        setupGroupsView(rootView)

        trace.stop()
        return rootView
    }

    private fun setupGroupsView(view: View) {
        groupsRecyclerView = view.findViewById(R.id.groups_recycler_view)
        groupsRecyclerView?.setItemDecorator()
        groupsRecyclerView?.layoutManager = LinearLayoutManager(context)
        privateGroups = PrivateGroupDAO.instance.getAllPrivateGroups(realm)

        refreshGroups()
    }

    private fun setPeopleViews(view: View) {
        pager = view.findViewById(R.id.plato_home_people_pager)
        val tabLayout = view.findViewById<CustomFontTabLayout>(R.id.plato_home_people_tabLayout)
        tabLayout.setupWithViewPager(pager)
        pager?.adapter = PeoplePagerAdapter(view)

        // Any page other than FRIENDS counts as the groups page: opening it clears the groups dot
        // and reports the change before the visit is logged.
        pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageSelected(i: Int) {
                val logAction: UserActivityLogger.UserActivityName

                if (i == Tab.FRIENDS.ordinal) {
                    logAction = UserActivityLogger.UserActivityName.friends
                } else {
                    groupsDot?.hideDot()
                    notifyTabDotsChanged()
                    logAction = UserActivityLogger.UserActivityName.groups
                }

                UserActivityLogger.logActivity(logAction)
            }
        })

        // Each tab header is replaced with a NotificationTab so it can show a dot; if the context
        // is null, the dot stays null and every later dot call is skipped through the safe calls.
        tabLayout.getTabAt(Tab.FRIENDS.ordinal)?.let { tab ->
            context?.let { context ->
                friendsDot = NotificationTab(context)
                friendsDot?.setTitle(R.string.home_fragment_title_friends)
                tab.setCustomView(friendsDot)
            }
        }


        tabLayout.getTabAt(Tab.GROUPS.ordinal)?.let { tab ->
            context?.let { context ->
                groupsDot = NotificationTab(context)
                groupsDot?.setTitle(R.string.home_fragment_title_groups)
                tab.setCustomView(groupsDot)
            }
        }


        addButton = view.findViewById(R.id.floating_action_button)
        // The button adds a friend on the friends tab and creates a group on any other tab.
        addButton?.setOnClickListener { withMainActivity { activity ->
            if (isFriendsTabSelected()) {
                PopupUtils.instance.showAddFriendDialog(activity)
            } else {
                listener?.onCreateGroup()
            }
        } }

        // Covers the case where the pager starts on the groups page, since onPageSelected does not
        // fire for the initial page.
        if (!isFriendsTabSelected()) {
            groupsDot?.hideDot()
            notifyTabDotsChanged()
        }
    }

    private fun setFriends(view: View) {
        friendsRecyclerView = view.findViewById(R.id.friends_recycler_view)
        friendsRecyclerView?.setItemDecorator()
        friendsRecyclerView?.layoutManager = LinearLayoutManager(context)

        // Friends load through a callback; the adapter is created only when the list arrives, and
        // only through withMainActivity.
        val listener = FriendActionsListener()
        FriendUtils.instance.loadFriends { friendsList ->
            withMainActivity { activity ->
                val adapter = FriendsAdapter(activity, friendsList, listener)

                friendsRecyclerView?.adapter = adapter
            }
        }
    }

    /**
     * Routes adapter clicks to the host listener; a pending-invitations row toggles the friends
     * tab dot.
     */
    inner class FriendActionsListener : FriendsAdapter.FriendsListener {
        override fun onInvitationsClicked() {
            listener?.onFindFriends()
        }

        override fun onFriendLongClicked(friend: Individual) {
            showFriendActions(friend)
        }

        override fun onFriendClicked(friend: Individual) {
            listener?.openConversation(friend)
        }

        override fun onInvitationsVisibilityChanged(visible: Boolean) {
            if (visible) {
                friendsDot?.showDot()
            } else {
                friendsDot?.hideDot()
            }

            notifyTabDotsChanged()
        }
    }

    /**
     * The unchecked cast assumes the groups list holds a PrivateGroupsAdapter, which refreshGroups
     * installs.
     */
    override fun onAdSdkInitializationFinished() {
        withMainActivity { activity ->
            (groupsRecyclerView?.adapter as PrivateGroupsAdapter?)?.notifyAdItemsChanged()
        }
    }

    private fun buildPrivateGroups(): List<PrivateGroup> {
        // Refreshes the realm so the entities mapped below reflect its latest committed state
        // before being wrapped.
        realm.refresh()
        val privGroups = ArrayList<PrivateGroup>(privateGroups.size)
        privGroups.addAll(privateGroups.map { PrivateGroup(it) })

        return privGroups
    }

    /**
     * Shows the groups dot only when the pager is not already on the groups page; a null pager
     * also counts as not on that page.
     */
    fun notifyUserAboutChangesOnGroupsTab() {
        withMainActivity { activity ->
            if (pager?.currentItem != Tab.GROUPS.ordinal) {
                groupsDot?.showDot()
                notifyTabDotsChanged()
            }
        }
    }

    /**
     * Reuses the existing adapter; if none has been attached yet, the loaded list is dropped.
     */
    fun refreshFriendsList() {
        FriendUtils.instance.loadFriends { friendsList ->
            withMainActivity { _ ->
                (friendsRecyclerView?.adapter as? FriendsAdapter)?.updateFriends(friendsList)
            }
        }
    }

    fun refreshGroups() {
        withMainActivity { activity ->

            val privGroups = buildPrivateGroups()

            // The first call creates the adapter with its action listener; later calls pass a
            // fresh list to the same adapter, which keeps the listener and the list position.
            if (groupsRecyclerView?.adapter == null) {
                groupsRecyclerView?.adapter = PrivateGroupsAdapter(activity, privGroups, object : PrivateGroupsAdapter.Listener {
                    override fun onGroupAccept(privateGroup: PrivateGroup) {
                        acceptGroupInvitation(privateGroup)
                    }

                    override fun onGroupDecline(privateGroup: PrivateGroup) {
                        GroupManager.instance.declineGroupInvitation(privateGroup.id)
                    }

                    override fun onGroupClick(privateGroup: PrivateGroup) {
                        listener?.onGroupSelected(privateGroup)
                    }
                })
            } else {
                (groupsRecyclerView?.adapter as PrivateGroupsAdapter?)?.updateGroups(privGroups)
            }
        }

    }

    /**
     * The base class handles the event first, then only the friends and group-list events trigger
     * a reload.
     */
    override fun onEvent(eventType: EventObservable.Event, payload: EventObservable.EventPayload?) {
        super.onEvent(eventType, payload)
        when (eventType) {
            EventObservable.Event.FRIENDS_CHANGED -> refreshFriendsList()
            EventObservable.Event.PRIVATE_GROUP_LIST -> refreshGroups()
            else -> {}
        }
    }

    private fun setRemoveFriend(friend: Individual) {
        withMainActivity { activity ->
            PopupUtils.instance.showDelayedDialog(activity, R.string.plato_remove_friend,
                    R.string.plato_remove, getString(R.string.plato_remove_friend_text,
                    friend.displayName)
            ) {
                // On success a toast names the friend, and the local entry is removed only when
                // the friend's status ordinal equals INVITED_FROM_ME; errors show only a toast.
                NetworkUtils.instance.addFriend(friend, object : NetworkUtils.CommandListener {
                    override fun onError(error: String?) {
                        showToastResId(R.string.plato_remove_friend_error)
                    }

                    override fun onSuccess() {
                        withMainActivity { showToast(getString(R.string.plato_remove_friend_success, friend.displayName)) }

                        if (friend.friendStatus == Friend.InviteStatus.INVITED_FROM_ME.ordinal) {
                            FriendUtils.instance.removeFriend(friend)
                        }
                    }
                })
            }
        }
    }

    private fun acceptGroupInvitation(privateGroup: PrivateGroup) {
        // The passed callback handles a failed accept: it logs the error, asks the adapter to
        // redraw that group and shows a failure toast.
        GroupManager.instance.acceptGroupInvitation(privateGroup) { error ->
            LogDispatcher.instance.logWarning("Error accepting groupInvitation from Groups tab: $error", "error")
            withMainActivity { _ -> (groupsRecyclerView?.adapter as PrivateGroupsAdapter?)?.notifyGroupChanged(privateGroup)}
            showToastResId(R.string.private_group_accept_fail)
        }
    }

    fun notifyTabDotsChanged() {
        // Reports true only when neither dot is shown, and a null dot counts as hidden. For
        // example, friends dot shown and groups dot hidden gives !(true || false), which is false.
        listener?.onTabDotsChanged(!(friendsDot?.isDotShown?:false || groupsDot?.isDotShown?:false))
    }

    private fun showFriendActions(friend: Individual) {
        // The built-in bot and official accounts get no action dialog, so they cannot be removed
        // from here.
        if (App.platoBot == friend || App.platoOfficial == friend) {
            return
        }
        withMainActivity { activity ->

            val stringRemoveRes = if (FriendUtils.instance.isFriend(friend)) {
                R.string.plato_remove_friend
            } else {
                R.string.plato_remove_invited_friend
            }

            ActionAlertDialogBuilder(activity, stringRemoveRes) { setRemoveFriend(friend) }
                    .show()
        }
    }

    /**
     * Both header views are looked up from the current view, so each returns null before
     * onCreateView and after the view is destroyed.
     */
    override fun getAvatarView(): SimpleDraweeView? {
        return view?.findViewById(R.id.plato_image_profile)
    }

    override fun getClickableView(): View? {
        return view?.findViewById(R.id.header_profile_icon_click_area)
    }

    /**
     * Implemented by the host activity, as enforced in onAttach. onTabDotsChanged receives true
     * when no tab dot is shown.
     */
    interface PeopleFragmentInterface {
        fun onTabDotsChanged(dotHidden: Boolean)
        fun onCreateGroup()
        fun onFindFriends()
        fun onGroupSelected(group: PrivateGroup)
        fun openConversation(addressee: Addressee)
    }

}
