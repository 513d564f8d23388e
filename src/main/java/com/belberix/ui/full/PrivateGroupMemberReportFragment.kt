/*
 * Shows the members of one private group so the user can pick one, choose a reason and send a
 * report. onAttach stores the host as a UserGroupListener, and onCreateView restores the group
 * from the fragment arguments or the saved state through loadGroup, leaving the screen if neither
 * works. setupContent reads the member ids from Realm, resolves them to Individuals through
 * SQLiteThread, drops the current user and fills the list. The confirm button builds
 * ReportUserPoster.Params, which include chat messages from an open PrivateGroupFragment for the
 * same group, passes them to PopupUtils and goes back. A Realm instance opened at construction
 * serves loadGroup and is closed in onDestroy.
 */
package com.belberix.ui.full

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.plato.android.R
import com.belberix.App
import com.belberix.ReportUserPoster
import com.belberix.SQLiteThread
import com.belberix.addressee.Individual
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PrivateGroupDAO
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.belberix.utils.PopupUtils
import plato.lib.common.UUID
import unnamed.PerfTracer
import unnamed.ReportMemberAdapter
import unnamed.ChatTextMessage
import unnamed.UserGroupListener

class PrivateGroupMemberReportFragment : BaseFragment() {

    private var contract : UserGroupListener? = null
    private lateinit var privateGroup: PrivateGroup

    /**
     * Opened when the fragment is constructed and closed in onDestroy, so it must not be used
     * after onDestroy.
     */
    private val realm = RealmData.store.openRealm()

    companion object {
        private val TAG = PrivateGroupMemberReportFragment::class.java.simpleName
        fun getTag() = TAG

        // The id is stored as a string under "group_id", the key that loadGroup reads and
        // onSaveInstanceState writes.
        fun newInstance(groupId: UUID): PrivateGroupMemberReportFragment {
            val bundle = Bundle()
            bundle.putString("group_id", groupId.toString())

            val fragment = PrivateGroupMemberReportFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // privateGroup is lateinit, so the check avoids a crash when loading failed and nothing
        // was assigned.
        if (::privateGroup.isInitialized) outState.putString("group_id", privateGroup.id.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onDetach() {
        super.onDetach()

        this.contract = null
    }

    /**
     * Returns true only when the bundle has "group_id" and the group exists in Realm. It then
     * assigns privateGroup and calls onUserRemoved with its id. A null bundle, a missing key or an
     * unknown group returns false and leaves privateGroup unset.
     */
    fun loadGroup(bundle: Bundle?): Boolean {
        bundle?.getString("group_id")?.let { uuidStr ->
            GroupManager.instance.findPrivateGroup(realm, uuidStr)?.let {
                privateGroup = it

                this.contract?.onUserRemoved(privateGroup.id)
                return true
            }
        }

        return false
    }

    override fun onResume() {
        super.onResume()

        // Skipped when no group was loaded, because onCreateView then returned no view.
        if (::privateGroup.isInitialized) this.contract?.onGroupJoined(privateGroup)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement the listener fails at once with a message naming it.
        try {
            this.contract = context as UserGroupListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement GroupFollowContract")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val perf = PerfTracer.startTrace("PrivateGroupMemberReportFragment.onCreateView")

        // Arguments are tried first and saved state second. If both fail the fragment goes back
        // and returns no view. The trace is stopped on this path too.
        if(!loadGroup(this.arguments) && !loadGroup(savedInstanceState)){
            activity?.onBackPressed()
            perf.stop()
            return null
        }

        val view = inflater.inflate(R.layout.plato_fragment_group_member_report, container, false)

        val title = view.findViewById<TextView>(R.id.plato_member_list_title)
        title.typeface = MainActivity.Fonts.instance.semiboldFont

        setupBackButton(view)
        setupContent(view)

        perf.stop()
        return view
    }

    private fun setupBackButton(view: View) {
        val button = view.findViewById<ImageButton>(R.id.plato_button_back)
        button.setOnClickListener {
            activity?.onBackPressed()
        }
    }
    private fun setupContent(view: View) {
        val radioGroup = view.findViewById<RadioGroup>(R.id.plato_radio_group_report)
        val confirm = view.findViewById<TextView>(R.id.plato_group_report_submit)

        val progress = view.findViewById<ProgressBar>(R.id.plato_report_list_progress)

        val recycler = view.findViewById<VerticalDecoratedRecyclerView>(R.id.plato_group_report_users)
        recycler.setItemDecorator()
        recycler.layoutManager = LinearLayoutManager(recycler.context, RecyclerView.VERTICAL, false)

        // Until this callback runs the adapter is null, so the confirm button does nothing.
        getGroupMembers{ groupMembers ->
            progress.visibility = View.GONE
            recycler.adapter = ReportMemberAdapter(groupMembers)
        }

        confirm.setOnClickListener {
            if (recycler.adapter != null) {
                val adapter = recycler.adapter as ReportMemberAdapter
                adapter.getSelectedIndividual()?.let { individual ->
                    if (radioGroup.checkedRadioButtonId == View.NO_ID) return@setOnClickListener
                    val params = ReportUserPoster.Params().apply {
                        from = ReportUserPoster.From.PRIVATE_GROUP_CHAT
                        reportedName = adapter.getSelectedIndividual()?.name
                        reason = getSelectedReason(radioGroup)
                        setMessages(getMatchingGroupMembers())
                    }

                    // The report is sent only when the chosen member has a name, but the fragment
                    // goes back in either case.
                    individual.name?.let { PopupUtils.instance.reportIndividual(individual, params) }

                    activity?.onBackPressed()
                }
            }
        }
    }

    private fun getGroupMembers(onGroupMembersLoaded: (List<Individual>) -> Unit) {
        // The uuids are copied into a plain list before use closes this separate Realm, so no
        // Realm objects reach the loader.
        val userUuids = RealmData.openRealm().use { realm ->
            PrivateGroupDAO.instance.getMembersByGroup(realm, this.privateGroup.id).map { it.clone().publicUserUuid }
        }
        SQLiteThread.instance.loadPrivateGroupMembers(userUuids) { groupMembers ->
            onGroupMembersLoaded(groupMembers.asSequence().filterNot {it.id == App.me.publicId }.toList())
        }
    }

    // Conversation items of an open PrivateGroupFragment showing the same group, if any
    private fun getMatchingGroupMembers(): List<ChatTextMessage>? {
        // Messages are attached only when the host is MainActivity and its fragment tagged
        // PrivateGroupFragment.tag shows this same group id. Otherwise the result is null.
        return if(activity is MainActivity) {
            (activity?.supportFragmentManager?.findFragmentByTag(PrivateGroupFragment.tag) as PrivateGroupFragment?)?.let { existingFragment ->
                if (existingFragment.privateGroup.id == this.privateGroup.id) {
                    existingFragment.getConversationItems()
                } else null
            }
        }else null
    }
    /**
     * Maps the checked button to a Reason. Any other id, NO_ID included, throws
     * NoSuchFieldException, so the confirm handler checks for NO_ID before calling this.
     */
    private fun getSelectedReason(group: RadioGroup): ReportUserPoster.Reason {
        return when(group.checkedRadioButtonId) {
            R.id.plato_report_reason_cheating -> ReportUserPoster.Reason.CHEATING
            R.id.plato_report_reason_offensive_name -> ReportUserPoster.Reason.OFFENSIVE_NAME
            R.id.plato_report_reason_offensive -> ReportUserPoster.Reason.OFFENSIVE
            R.id.plato_report_reason_spam -> ReportUserPoster.Reason.SPAM
            else -> throw NoSuchFieldException("Unaccounted for radioGroup id - ${group.checkedRadioButtonId}")
        }
    }
}
