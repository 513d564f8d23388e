/*
 * Shows the other members of a group, fetched from the network, and files a report against the
 * member the user picks, with a reason. Before any view is built, the group is rebuilt from a
 * serialized key found in the arguments or in the saved state; if neither has it, the fragment
 * goes back and returns no view. setViews wires the back button and starts the asynchronous
 * details fetch, which fills the list on the main activity. It also attaches the submit handler,
 * which combines the adapter's selected member, the checked reason and, when available, the open
 * conversation's messages.
 */
package com.belberix.ui.full

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.plato.android.R
import com.belberix.App
import com.belberix.ReportUserPoster
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.network.NetworkUtils
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.belberix.utils.PopupUtils
import java.io.Serializable
import unnamed.Logger2
import unnamed.PerfTracer
import unnamed.ReportMemberAdapter
import unnamed.ChatTextMessage

class ReportOldGroupMemberFragment: BaseFragment() {

    companion object {
        val TAG = ReportOldGroupMemberFragment::class.java.simpleName

        fun newInstance(groupKey: Serializable): ReportOldGroupMemberFragment {
            // A warning is logged every time an instance is created through this factory.
            Logger2.logWarning("Usage of ReportOldGroupMemberFragment detected", "info")

            val b = Bundle()
            b.putSerializable("group_key", groupKey)

            return ReportOldGroupMemberFragment().apply { arguments = b }
        }
    }

    lateinit var group: Group

    /**
     * Gives messages only when the host is MainActivity and the fragment tagged
     * ConversationFragment.TAG has this same group as its addressee; in every other case it
     * returns null, which is passed to setMessages unchanged.
     */
    private fun getConversationMembers(): List<ChatTextMessage>? {
        var messages = null as List<ChatTextMessage>?

        if (activity is MainActivity) {
            activity
                ?.supportFragmentManager
                ?.findFragmentByTag(ConversationFragment.TAG)
                ?.let { it as ConversationFragment }
                ?.let {
                    if (it.addressee == group) {
                        messages = it.getMessages()
                    }
                }
        }

        return messages
    }

    private fun setViews(view: View) {
        view.findViewById<ImageButton>(R.id.plato_button_back).setOnClickListener {
            activity?.onBackPressed()
        }

        val radioGroup = view.findViewById<RadioGroup>(R.id.plato_radio_group_report)
        val submitButton = view.findViewById<TextView>(R.id.plato_group_report_submit)
        val progressBar = view.findViewById<ProgressBar>(R.id.plato_report_list_progress)
        val recyclerView = view.findViewById<VerticalDecoratedRecyclerView>(R.id.plato_group_report_users)

        recyclerView.setItemDecorator()
        recyclerView.layoutManager = LinearLayoutManager(context)

        NetworkUtils.instance.fetchGroupDetails(group, object : NetworkUtils.GroupDetailsListener {
            override fun onDetails(details: Group.Details) {
                withMainActivity {
                    progressBar.visibility = View.GONE

                    // Members with a null individual, or whose individual equals App.me, are
                    // dropped and the rest are sorted by safeName; for example, members [me, Bo,
                    // null, Al] give the list [Al, Bo].
                    recyclerView.adapter = details.members
                            .filter { App.me != it.individual && it.individual != null }
                            .map { it.individual as Individual }
                            .sortedBy { it.safeName }
                            .let { ReportMemberAdapter(it) }
                }
            }

            // On failure, a warning is logged, the progress bar is hidden and the user is told.
            // The list stays unset.
            override fun onError(s: String?) {
                Logger2.logWarning("Error while getting group 1.0 details: ${s}", "error")
                withMainActivity {
                    progressBar.visibility = View.GONE
                    showToastResId(R.string.plato_error_try_again)
                }
            }
        })

        submitButton.setOnClickListener {
            recyclerView.adapter
                    ?.let { it as ReportMemberAdapter }
                    ?.getSelectedIndividual()
                    ?.let { individual ->
                        if (radioGroup.checkedRadioButtonId == View.NO_ID) return@setOnClickListener
                        // A report is built only when a member is selected and a reason button is
                        // checked; the earlier NO_ID return also keeps getSelectedReason from
                        // reaching its throwing branch.
                        ReportUserPoster.Params()
                                .also {
                                    it.from = ReportUserPoster.From.PRIVATE_GROUP_CHAT
                                    it.reportedName = individual.name
                                    it.reason = getSelectedReason(radioGroup)
                                    it.setMessages(getConversationMembers())
                                }
                                .let { params ->
                                    PopupUtils.instance.reportIndividual(individual, params)
                                    // The screen closes right after the report is handed to
                                    // PopupUtils, whatever that call does.
                                    activity?.onBackPressed()
                                }
                    }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Storing the key lets restoreGroup rebuild the group from savedInstanceState if the
        // arguments do not carry it.
        outState.putSerializable("group_key", group.key)
    }

    /**
     * Gives true and sets group when the bundle has "group_key"; a null bundle or a missing key
     * gives false and leaves group unset. The cast throws if the key parses to an addressee that
     * is not a Group.
     */
    private fun restoreGroup(bundle: Bundle?) = bundle
            ?.getSerializable("group_key")
            ?.let {
                group = App.parseAddressee(it) as Group
                true
            }
            ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val trace = PerfTracer.startTrace("ReportOldGroupMemberFragment.onCreateView")

        // Arguments are tried first, so the saved key is used only when the arguments lack one.
        if (!restoreGroup(arguments) && !restoreGroup(savedInstanceState)) {
            activity?.onBackPressed()
            trace.stop()
            return null
        }

        return(inflater.inflate(R.layout.plato_fragment_group_member_report, container, false))
                .let {
                    setViews(it)
                    trace.stop()
                    it
                }
    }

    /**
     * Maps the checked button id to a report reason; any other id, NO_ID included, throws, so
     * callers must check for a selection first.
     */
    private fun getSelectedReason(radioGroup: RadioGroup) = when (radioGroup.checkedRadioButtonId) {

        R.id.plato_report_reason_offensive -> ReportUserPoster.Reason.OFFENSIVE
        R.id.plato_report_reason_cheating -> ReportUserPoster.Reason.CHEATING
        R.id.plato_report_reason_spam -> ReportUserPoster.Reason.SPAM
        R.id.plato_report_reason_offensive_name -> ReportUserPoster.Reason.OFFENSIVE_NAME

        else -> throw NoSuchFieldException("Unaccounted for radioGroup id - ${radioGroup.checkedRadioButtonId}")
    }
}
