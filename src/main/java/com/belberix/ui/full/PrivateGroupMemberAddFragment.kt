/*
 * Shows the friends who are not yet in a private group and sends group invitations to the ones the
 * user selects. onCreateView loads the group from the arguments or saved state, starts a Realm
 * query for the group's membership keys and inflates the list. The results listener and onResume
 * both call refreshAddMemberList, which works out which friends are not members and hands them to
 * the adapter. One Realm, opened when the fragment is constructed, serves every query and is
 * closed in onDestroy after the listeners are removed.
 */
package com.belberix.ui.full

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.plato.android.R
import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.addressee.Individual
import com.belberix.friends.FriendUtils
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PrivateGroupDAO
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import plato.lib.common.UUID
import unnamed.GroupMembershipKey
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import unnamed.LogDispatcher
import unnamed.PerfTracer
import unnamed.GroupMemberAdapter
import unnamed.UserGroupListener

class PrivateGroupMemberAddFragment : BaseFragment() {
    private lateinit var privateGroup: PrivateGroup
    private var friendsResults: RealmResults<GroupMembershipKey>? = null
    private var groupFollowContract: UserGroupListener? = null
    /**
     * Opened once per fragment instance and closed only in onDestroy, so it must not be used after
     * that.
     */
    private val realm: Realm = RealmData.openRealm()

    private val resultsListener =
            RealmChangeListener<RealmResults<GroupMembershipKey>> {
                // Notifications that arrive before the query has finished loading are ignored.
                if (friendsResults != null && friendsResults!!.isLoaded) {
                    refreshAddMemberList()
                }
            }

    companion object {
        /**
         * The same key is written by newInstance and onSaveInstanceState, so
         * loadGroupFromArguments can read either bundle.
         */
        private const val GROUP_ID_KEY = "group_id"
        private val TAG = PrivateGroupMemberAddFragment::class.java.simpleName
        fun getLogTag(): String = TAG

        fun newInstance(groupUuid: UUID): PrivateGroupMemberAddFragment {
            val args = Bundle()
            args.putString(GROUP_ID_KEY, groupUuid.toString())
            val fragment = PrivateGroupMemberAddFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private fun showInitError() {
        showToastResId(R.string.private_group_bad_initialization)
        LogDispatcher.logWarning("Unable to initialize PrivateGroup in PrivateGroupMemberAddFragment", "error")
        activity?.supportFragmentManager?.popBackStack()
    }

    private fun refreshAddMemberList() {
        // Returns without doing anything if queryFriends has not run, for example when
        // onCreateView bailed out early.
        val members = friendsResults ?: return

        loadFriendsNotInGroup(members) { friendsNotInGroup ->
            val view = if (isAdded && isResumed) this.view else null

            // The lookup is asynchronous, so the fragment may have left the resumed state by the
            // time it finishes; in that case the view is null and the update is dropped.
            view?.let {
                val progressBar = view.findViewById<ProgressBar>(R.id.plato_member_list_progress)
                val recyclerView = view.findViewById<VerticalDecoratedRecyclerView>(R.id.plato_member_list_recycler)
                val adapter = recyclerView.adapter as GroupMemberAdapter
                adapter.updateUsers(friendsNotInGroup)
                // The progress bar stays visible until the first filtered list arrives.
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun queryFriends() {
        friendsResults = PrivateGroupDAO.instance.findMembersByGroup(realm, privateGroup.id)
        // The listener fires on the initial load and on every later change to the membership keys.
        friendsResults?.addChangeListener(resultsListener)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The guard matters because privateGroup stays unset when initialization fails, and
        // reading an unset lateinit would throw.
        if (::privateGroup.isInitialized) outState.putString(GROUP_ID_KEY, privateGroup.id.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are removed before the Realm they belong to is closed.
        friendsResults?.removeAllChangeListeners()
        realm.close()
    }

    override fun onDetach() {
        super.onDetach()
        groupFollowContract = null
    }

    /**
     * Returns true only when the bundle holds a group id, the group exists in the Realm and its
     * name is non-empty; a null bundle, a missing id or an unknown group returns false.
     */
    private fun loadGroupFromArguments(savedInstanceState: Bundle?): Boolean {
        savedInstanceState?.let {
            val groupIdArgument = it.getString(GROUP_ID_KEY)
            groupIdArgument?.let {
                val group = GroupManager.instance.findPrivateGroup(realm, groupIdArgument)
                group?.let {
                    privateGroup = it
                    groupFollowContract?.onUserRemoved(privateGroup.id)
                    // A found group named "" is still assigned to privateGroup but returns false,
                    // so onCreateView goes on to try the saved state.
                    return privateGroup.name.isNullOrEmpty().not()
                }
                return false
            }
        }

        return false
    }

    override fun onResume() {
        super.onResume()
        if (::privateGroup.isInitialized) groupFollowContract?.onGroupJoined(privateGroup)
        refreshAddMemberList()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the listener fails here at attach time with a clearer
            // message.
            groupFollowContract = context as UserGroupListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement GroupFollowContract")
        }
    }

    private fun setupRecyclerView(parentView: View) {
        val recyclerView = parentView.findViewById<VerticalDecoratedRecyclerView>(R.id.plato_member_list_recycler)
        // The adapter starts without users; refreshAddMemberList and the select button both cast
        // it back to GroupMemberAdapter.
        recyclerView.adapter = GroupMemberAdapter(null)
        recyclerView.setItemDecorator()
        val layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = layoutManager
    }

    private fun setupViews(view: View) {
        val title = view.findViewById<TextView>(R.id.plato_member_list_title)
        val backButton = view.findViewById<ImageButton>(R.id.plato_button_back)
        val selectButton = view.findViewById<TextView>(R.id.plato_button_select)

        title.typeface = MainActivity.Fonts.instance.semiboldFont
        selectButton.typeface = MainActivity.Fonts.instance.boldFont

        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        selectButton.setOnClickListener {
            val recyclerView = view.findViewById<VerticalDecoratedRecyclerView>(R.id.plato_member_list_recycler)
            val adapter = recyclerView.adapter as GroupMemberAdapter
            val selectedUsers = adapter.getSelectedUsers()
            // This listener only exists after onCreateView succeeded, so privateGroup is
            // initialized by now.
            val groupId = this.privateGroup.id

            GroupManager.instance.sendGroupInvitations(groupId, selectedUsers)
            activity?.onBackPressed()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
      val trace = PerfTracer.startTrace("PrivateGroupMemberAddFragment.onCreateView")

      // The arguments are tried first, and the saved state only if they fail.
      val fragmentShouldInitialize = loadGroupFromArguments(arguments) || loadGroupFromArguments(savedInstanceState)

      if (!fragmentShouldInitialize) {
        showInitError()
        // The trace is stopped on both the failure return and the normal return.
        trace.stop()
        return null
      }

      queryFriends()

      val view = inflater.inflate(R.layout.plato_fragment_private_group_member, container, false)
      setupViews(view)
      setupRecyclerView(view)

      trace.stop()
      return view
    }

  /**
   * Converts a list of group membership keys to a list of user uuids,
   * then calls SQLiteThread to find all the users who are already in
   * the group and passes on the friends who are not.
   */
  private fun loadFriendsNotInGroup(openChannelHosts: List<GroupMembershipKey>, callback: (List<Individual>) -> Unit) {
    // Only the user uuids are passed on to the SQLite lookup.
    val publicUserUuids = openChannelHosts.map {
      it.publicUserUuid
    }

    SQLiteThread.instance.loadPrivateGroupMembers(publicUserUuids) { addresseeFriends ->
      val friendNames = addresseeFriends.map { friend -> friend.safeName }

      // Friends are matched against members by safeName, so a friend whose safeName equals a
      // member's, such as "Ann", is left out.
      FriendUtils.instance.getFriends(includePlatoBot = false) { friends ->
        val friendsNotInGroup = friends
            .filterNot { friend -> friendNames.contains(friend.safeName) }
            .filterNot { filteredFriend -> filteredFriend.safeName == App.platoBot.safeName }

        callback(friendsNotInGroup)
      }

    }
  }
}
