/*
 * Shows a list of public groups in a fragment whose host activity must implement the nested
 * Listener, which receives navigation requests. onCreateView inflates the layout, styles the
 * header and calls setPublicGroupsList. That method wires the recycler view, builds a
 * PublicGroupsAdapter whose callbacks forward to the listener, and performs the first reload. Two
 * subscribed events drive later updates: a list event reloads the adapter and sets the progress
 * bar, while an active-count event unpacks its deliverable and patches one group's counts. View
 * references live only between onCreateView and onDestroyView, and the listener only between
 * onAttach and onDetach.
 */
package com.belberix.ui.full

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.event.EventObservable.Event
import com.belberix.event.EventObservable.EventPayload
import com.belberix.network.Network
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PublicGroup
import com.belberix.ui.adapter.PublicGroupsAdapter
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import plato.lib.common.UUID
import unnamed.ActivesCountDeliverable
import unnamed.DeliverableExecutor
import unnamed.PerfTracer

class PublicGroupsFragment : BaseFragment() {
    /**
     * The host activity must implement this; onAttach rejects any context that does not.
     */
    interface Listener {
        fun openCommunityGuidelines(url: String?)
        fun openPreferenceLanguage()
        fun openConversation(addressee: Addressee)
        fun openGuidelinesUrl(url: String?)
    }

    /* ----- Fields ----- */
    private var groupsList: VerticalDecoratedRecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var adapter: PublicGroupsAdapter? = null
    private var listener: Listener? = null
    /**
     * Filled once in init and returned unchanged by subscribedEvents.
     */
    private val eventTypes: MutableList<Event>

    /* ----- Fragment methods ----- */
    override val subscribedEvents: List<Event>
        get() {
            return eventTypes
        }

    override fun getClickableView(): View? {
        // Checking view first avoids requireView, which throws when there is no view, so this
        // returns null before onCreateView and after onDestroyView.
        return if (view == null) null else requireView().findViewById<View>(R.id.header_profile_icon_click_area)
    }

    override fun getAvatarView(): SimpleDraweeView? {
        return if (view == null) null else requireView().findViewById<SimpleDraweeView>(R.id.plato_image_profile)
    }

    override fun onAdSdkInitializationFinished() {
        withMainActivity {
            adapter?.refreshNativeAdItems()
        }
    }

    /**
     * Only the adapter header is refreshed; the list contents are left as they are.
     */
    fun resetAdapter() {
        adapter?.refreshHeader()
    }

    /**
     * Shows the progress bar whatever the item count, then asks GroupManager to follow groups
     * again.
     */
    fun forceRefreshPublicGroups() {
        refreshPublicGroups(true)
        refreshGroupManager()
    }

    fun refreshGroupManager() {
        GroupManager.instance.followGroups()
    }

    fun refreshPublicGroups(forceShowProgressBar: Boolean = false) {
        withMainActivity {
            adapter?.reload()
            // With a null adapter the safe call yields null, which does not equal 0, so the bar
            // stays hidden unless it is forced.
            val shouldEmptyListDisplayProgressBar = adapter?.itemCount == 0
            // Example: reload leaves 0 items and force is false, giving VISIBLE; 5 items with
            // force false gives GONE; 5 items with force true gives VISIBLE.
            val progressVisibility = if (shouldEmptyListDisplayProgressBar || forceShowProgressBar)
                View.VISIBLE
            else
                View.GONE
            progressBar?.visibility = progressVisibility
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping these lets the old view hierarchy be collected; later calls through ?. do
        // nothing until onCreateView builds new ones.
        adapter = null
        groupsList = null
        progressBar = null
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, every listener?. call in the adapter callbacks silently does nothing.
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground asks GroupManager to follow groups again.
        refreshGroupManager()
    }

    override fun onPause() {
        super.onPause()
        Network.sendHeartbeat()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = try {
            context as Listener
        } catch (e: ClassCastException) {
            // Rethrown with the context in the message, so a host that lacks the interface fails
            // at attach time rather than on its first click.
            throw ClassCastException("$context must implement PublicGroupsFragmentInterface")
        }
    }

    fun setPublicGroupsList(rootView: View) {
        //
        // Create group list UI
        //
        groupsList = rootView.findViewById<View>(R.id.plato_public_groups_list) as VerticalDecoratedRecyclerView?
        groupsList?.setItemDecorator()
        groupsList?.setLayoutManager(LinearLayoutManager(context))
        progressBar = rootView.findViewById<View>(R.id.public_groups_progress_bar) as ProgressBar?

        //
        // Create group list adapter
        //
        val communityGuidelinesUrl = getString(R.string.plato_community_guidelines_url)
        listener?.openCommunityGuidelines(communityGuidelinesUrl)
        // activity is cast to non-null, so this setup must only run while the fragment is
        // attached; here it runs from onCreateView.
        adapter = PublicGroupsAdapter(
                activity as Activity,
                object : PublicGroupsAdapter.Callback {
                    override fun onLanguageClick() {
                        listener?.openPreferenceLanguage()
                    }

                    override fun onCommunityLinkClick() {
                        withMainActivity {
                            listener?.openGuidelinesUrl(communityGuidelinesUrl)
                        }
                    }

                    override fun onGroupClick(publicGroup: PublicGroup) {
                        listener?.openConversation(publicGroup)
                    }
                })
        // The first reload runs right after the adapter is attached, so if that reload leaves the
        // list empty, the progress bar is shown.
        groupsList?.setAdapter(adapter)

        // Load the public groups
        refreshPublicGroups()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The trace covers inflation, header styling and list setup, and is stopped just before
        // the view is returned.
        val onCreateViewTrace = PerfTracer.startTrace("PublicGroupsFragment.onCreateView")
        val rootView: View = inflater.inflate(R.layout.plato_fragment_public_groups, container, false)

        val headerTitle: TextView = rootView.findViewById(R.id.plato_header_title)
        headerTitle.text = rootView.getContext().getText(R.string.home_fragment_title_rooms)
        headerTitle.typeface = MainActivity.fonts.semiboldFont
        setPublicGroupsList(rootView)
        onCreateViewTrace.stop()
        return rootView
    }

    fun updatePublicGroup(count: Long, cap: Long, groupId: UUID) {
        adapter?.updateGroupCounts(count, cap, groupId)
    }

    /**
     * super runs first so the base class still handles its own events; any other event type falls
     * through to the empty branch.
     */
    override fun onEvent(eventType: Event, payload: EventPayload?) {
        super.onEvent(eventType, payload)
        when (eventType) {
            Event.PUBLIC_GROUP_LIST -> refreshPublicGroups()
            // The payload is cast without a check, so this event must carry an
            // ActivesCountDeliverable; the second lambda passed to the executor is empty.
            Event.PUBLIC_GROUP_ACTIVE_COUNT -> DeliverableExecutor.execute(payload as ActivesCountDeliverable,
                    { updatePublicGroup(it.event.expiresAt, it.event.updatedAt, App.toUuid(it.event.publicGroupId)) }, {})
            else -> {}
        }
    }

    /* ----- Static fields ----- */
    companion object {
        private val TAG = PublicGroupsFragment::class.java.simpleName
        /**
         * Read-only access to the class's simple name held in TAG.
         */
        val tag: String
            get() = TAG
    }

    /* ----- Constructor ----- */
    init {
        // Runs during construction, before any lifecycle callback, so subscribedEvents already
        // holds the full list when it is first read.
        eventTypes = ArrayList()
        eventTypes.add(Event.PUBLIC_GROUP_LIST)
        eventTypes.add(Event.PUBLIC_GROUP_ACTIVE_COUNT)
        // Base-class subscriptions come after this fragment's events, so getSubscribedEvents returns
        // those first and the inherited ones after them.
        eventTypes.addAll(super.subscribedEvents)
    }
}
