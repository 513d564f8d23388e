/*
 * Shows the members of one private group and lets the current user promote, demote or remove them.
 * onCreateView resolves the group from the arguments or the saved state, then subscribes to live
 * Realm results for the group and its membership keys. Their change listeners refetch the
 * membership policy and rebuild the list. loadGroupMembers turns the keys into users loaded on
 * SQLiteThread, and a tap on a member opens a dialog of the actions the policy allows. Each action
 * calls the server first and updates local storage only on success; the Realm opened at
 * construction is closed in onDestroy.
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
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.GroupMembershipPolicy
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PrivateGroupDAO
import com.belberix.rooms.PrivateMembership
import com.belberix.ui.customview.dialog.ActionAlertDialogBuilder
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import plato.lib.common.UUID
import java.util.Locale
import io.realm.RealmChangeListener
import unnamed.GroupMembershipKey
import unnamed.LogDispatcher
import unnamed.PerfTracer
import unnamed.PrivateGroup2
import unnamed.MembersAdapter
import io.realm.RealmResults
import unnamed.UserGroupListener

class PrivateGroupMemberEditFragment : BaseFragment() {

    companion object {
        val TAG: String = PrivateGroupMemberEditFragment::class.java.simpleName

        /**
         * The id is stored as a string under "group_id", the same key onSaveInstanceState writes
         * and restoreGroup reads, so arguments and saved state are parsed the same way.
         */
        fun newInstance(groupId: UUID): PrivateGroupMemberEditFragment {
            return PrivateGroupMemberEditFragment().apply {
                arguments = Bundle().also { args ->
                    args.putString("group_id", groupId.toString())
                }
            }
        }
    }

    /**
     * Only restoreGroup sets this. onResume and onSaveInstanceState check isInitialized because
     * onCreateView can fail and return no view.
     */
    private lateinit var privateGroup: PrivateGroup
    var listener: UserGroupListener? = null
    /**
     * Stays null until the fetchMembershipPolicy callback runs; while it is null, onMemberClick
     * builds no actions.
     */
    private var membershipPolicy: GroupMembershipPolicy? = null

    private var groupResult: PrivateGroup2? = null
    private var members: RealmResults<GroupMembershipKey>? = null

    /**
     * Opened when the fragment is constructed and used by restoreGroup and subscribe; onDestroy
     * closes it.
     */
    var realm = RealmData.openRealm()

    /**
     * Refetches the policy when the group object changes, but skips the fetch once the object is
     * no longer valid.
     */
    private val groupListener = RealmChangeListener<PrivateGroup2> {
        groupResult?.also { privateGroup ->
            if (privateGroup.isValid) {
                updateMyPolicy()
            }
        }
    }

    /**
     * Rebuilds the list only after the query has finished loading, so a partial result never
     * reaches the adapter.
     */
    private val membersListener = RealmChangeListener<RealmResults<GroupMembershipKey>> {
        members?.also { members ->
            if (members.isLoaded) {
                refreshMemberList()
            }
        }
    }

    private fun onMemberClick(member: MembersAdapter.Member) {
        // The current user's own membership can't be changed here
        if (member.user.id == App.me.id) return

        // Each membership the policy offers becomes one entry, labelled promote if it ranks above
        // the member's current one in PrivateMembership's ordering and demote otherwise.
        val permissions = membershipPolicy?.getChangeableMemberships(member.privateMembership) ?: listOf()
        val actions = permissions.mapNotNull { membership ->
            val text = if (membership > member.privateMembership) {
                getString(R.string.private_group_promote_to).format(getString(membership.nameResId).lowercase(Locale.getDefault()))
            } else {
                getString(R.string.private_group_demote_to).format(getString(membership.nameResId).lowercase(Locale.getDefault()))
            }
            ActionAlertDialogBuilder.ActionItem(text) { updatePrivateMembership(member.user, membership) }
        }.toMutableList()

        // Removal is appended after the promote and demote entries. Comparing with true treats a
        // null policy as "not allowed".
        if (membershipPolicy?.canRemoveMember(member.privateMembership) == true) {
            actions.add(ActionAlertDialogBuilder.ActionItem(getString(R.string.private_group_remove_member)) { removeMember(member.user) })
        }

        // When the policy offers nothing, tapping a member does nothing.
        if (actions.isNotEmpty()) {
            withMainActivity {
                ActionAlertDialogBuilder(it, actions).show()
            }
        }
    }

    /**
     * Sends the REMOVED membership id to the server. Only on success is the member dropped from
     * GroupManager's local data and the list refreshed; on failure the local data is left as it
     * was.
     */
    private fun removeMember(individual: Individual) {
        NetworkUtils.instance.updateGroupMembers(
            privateGroup.id,
            individual.id,
            PrivateMembership.REMOVED.membershipId,
            null,
            {
                GroupManager.instance.removeMemberFromGroup(privateGroup.id, individual.id)
                withMainActivity {
                    val message = getString(R.string.private_group_remove_member_success, individual.displayName)
                    showToast(message)
                    refreshMemberList()
                }
            },
            {
                LogDispatcher.logWarning("Failed to remove member: $it", "error")
                showToastResId(R.string.private_group_membership_change_failure)
            }
        )
    }

    /**
     * Follows the same server-first pattern as removeMember, but writes the new membership through
     * PrivateGroupDAO.
     */
    private fun updatePrivateMembership(individual: Individual, membership: PrivateMembership) {
        NetworkUtils.instance.updateGroupMembers(
            privateGroup.id,
            individual.id,
            membership.membershipId,
            null,
            {
                PrivateGroupDAO.instance.setPrivateMembership(privateGroup.id, individual.id, membership)
                withMainActivity {
                    showToastResId(R.string.private_group_membership_change_success)
                    refreshMemberList()
                }
            },
            {
                LogDispatcher.logWarning("Failed to change membership: $it", "error")
                showToastResId(R.string.private_group_membership_change_failure)
            }
        )
    }

    private fun refreshMemberList() {
        // Returns early when there is no view, such as before onCreateView or after it failed.
        val rootView = view ?: return
        val recyclerView = rootView.findViewById<VerticalDecoratedRecyclerView>(R.id.plato_member_list_recycler)
        val listProgressBar = rootView.findViewById<ProgressBar>(R.id.plato_member_list_progress)
        loadGroupMembers { members ->
            val adapter = recyclerView.adapter as MembersAdapter?
            if (adapter == null) {
                // The adapter is created on the first load and reused after that, so later
                // refreshes only swap its data.
                recyclerView.adapter = MembersAdapter(members, ::onMemberClick)
            } else {
                adapter.setMembers(members)
            }
            listProgressBar.visibility = View.GONE
        }
    }

    /**
     * Does nothing until subscribe has set members. User ids are copied out of the live results
     * before the asynchronous load.
     */
    private fun loadGroupMembers(callback: (List<MembersAdapter.Member>) -> Unit) {
        val members = members ?: return
        val userIds = ArrayList<UUID>(10)
        for (member in members) {
            userIds.add(member.publicUserUuid)
        }
        SQLiteThread.instance.loadPrivateGroupMembers(userIds) { loadResult ->
            if (this.members?.isLoaded == false) return@loadPrivateGroupMembers

            // Users with a null or empty name are left out. For example, three keys where one user
            // has no name give two entries, in the order the loader returned them.
            val validMembers = loadResult.asSequence().filter { it.name.isNullOrEmpty().not() }.toList()
            val mappedMembers = validMembers.mapNotNull { individual ->
                this.members?.find { it.publicUserUuid == individual.id }?.let {
                    // A user with no matching key, or a key with no membership, is also skipped.
                    it.membership?.let { membership -> MembersAdapter.Member(individual, membership) }
                }
            }
            callback(mappedMembers)
        }
    }

    /**
     * Needs privateGroup to be set already. Both queries run against this fragment's realm, and
     * the listeners are added only after both fields are assigned, so either listener finds the
     * fields set.
     */
    private fun subscribe() {
        groupResult = PrivateGroupDAO.instance.getPrivateGroup(realm, privateGroup.id.toString())
        members = PrivateGroupDAO.instance.findMembersByGroupAll(realm, privateGroup.id)
        groupResult?.addChangeListener(groupListener)
        members?.addChangeListener(membersListener)
    }

    /**
     * The policy arrives asynchronously and replaces any earlier one.
     */
    private fun updateMyPolicy() {
        GroupManager.instance.fetchMembershipPolicy(privateGroup.id) { policy ->
            membershipPolicy = policy
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listeners are removed before the realm that owns these results is closed.
        groupResult?.removeAllChangeListeners()
        members?.removeAllChangeListeners()
        realm.close()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Returns true only when the bundle has a group id, the group exists locally and its name is
     * non-empty. A null bundle or a missing key returns false. It also starts a policy fetch.
     */
    private fun restoreGroup(savedInstanceState: Bundle?): Boolean {
        if (savedInstanceState != null) {
            savedInstanceState.getString("group_id")?.let { id ->
                GroupManager.instance.findPrivateGroup(realm, id)?.let { group ->
                    privateGroup = group
                    listener?.onUserRemoved(privateGroup.id)
                    updateMyPolicy()
                    return privateGroup.name.isNullOrEmpty().not()
                }
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // After a failed initialisation there is no group, so nothing is notified or loaded.
        if (!::privateGroup.isInitialized) return
        listener?.onGroupJoined(privateGroup)
        refreshMemberList()
    }

    /**
     * The host context must implement UserGroupListener. Any other context makes this throw a
     * ClassCastException that names the context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as UserGroupListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement GroupFollowContract")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::privateGroup.isInitialized) outState.putString("group_id", privateGroup.id.toString())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val perfWatch = PerfTracer.startTrace("PrivateGroupMemberEditFragment.onCreateView")
        val existingState = restoreGroup(arguments)
        // Saved state is consulted only when the arguments fail, because of the short-circuit.
        if (existingState || restoreGroup(savedInstanceState)) {
            subscribe()
            return inflater.inflate(R.layout.plato_fragment_private_group_member, container, false).also { rootView ->
                setupToolbar(rootView)
                setupRecycler(rootView)
            }.also {
                // The trace is stopped on both the success and the error path.
                perfWatch.stop()
            }
        } else {
            showInitError()
            perfWatch.stop()
            return null
        }
    }

    /**
     * Shows a message and logs the failure, then pops the back stack so the user leaves the empty
     * screen.
     */
    private fun showInitError() {
        showToastResId(R.string.private_group_bad_initialization)
        LogDispatcher.logWarning("Unable to initialize PrivateGroup in PrivateGroupMemberEditFragment", "error")
        activity?.supportFragmentManager?.popBackStack()
    }

    private fun setupToolbar(rootView: View) {
        rootView.findViewById<TextView>(R.id.plato_member_list_title).also {
            it.setText(R.string.plato_view_members_title)
            it.setTypeface(MainActivity.fonts.semiboldFont)
        }
        rootView.findViewById<ImageButton>(R.id.plato_button_back).setOnClickListener {
            activity?.onBackPressed()
        }
        rootView.findViewById<TextView>(R.id.plato_button_select).run {
            // This screen has no select action, so its button is hidden.
            visibility = View.GONE
            typeface = MainActivity.fonts.boldFont
        }
    }

    /**
     * No adapter is set here; refreshMemberList attaches one when the first members arrive.
     */
    private fun setupRecycler(rootView: View) {
        rootView.findViewById<VerticalDecoratedRecyclerView>(R.id.plato_member_list_recycler).also {
            it.setItemDecorator()
            it.layoutManager = LinearLayoutManager(it.context)
        }
    }
}
