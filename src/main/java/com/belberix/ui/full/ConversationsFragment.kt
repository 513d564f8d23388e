/*
 * A list screen that shows the user's favorites, conversations, game pools, match-failed messages,
 * session groups and dismissible hints through one ConversationsAdapter, plus an online-users
 * counter in its header. The host activity is cast to ConversationsFragmentInterface in onAttach,
 * and most user actions reported by the adapter are forwarded to it. onCreateView binds the views
 * and builds the adapter on the first refresh; later refreshes only update the adapter's data.
 * EventObservable events are routed to a throttled session refresh, a favorites reload or a hint
 * rebuild. Each hint is shown while its boolean preference reads true, and dismissing it writes
 * false.
 */
package com.belberix.ui.full

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.conversations.ConversationSessions
import com.belberix.event.EventObservable
import com.belberix.event.EventObservable.Event
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.logging.useractivity.UserActivityLogger.UserActivityName
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PublicGroup
import com.belberix.ui.adapter.ConversationsAdapter
import com.belberix.ui.adapter.ConversationsAdapter.Companion.AdapterCallback
import com.belberix.ui.adapter.ConversationsAdapter.Companion.DiscoverableGamesItem
import com.belberix.ui.adapter.ConversationsAdapter.Companion.Hint
import com.belberix.ui.customview.dialog.ActionAlertDialogBuilder
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util
import java.util.TreeMap
import unnamed.ConversationUpdate
import unnamed.Conversation
import unnamed.FavoritesManager
import unnamed.GameMessage
import unnamed.GameType
import unnamed.LanguageRegistry
import unnamed.MessageBucket
import unnamed.MessageTarget
import unnamed.PerfTracer
import unnamed.PrefsHelper
import unnamed.ThrottledAction

class ConversationsFragment : BaseFragment() {


    private var recyclerView: VerticalDecoratedRecyclerView? = null
    private var onlineUsersDotIcon: ImageView? = null
    private var onlineUsersText: TextView? = null
    private var onlineUsersPeopleIcon: ImageView? = null

    /**
     * Used only by queueRefreshConversations to collapse bursts of session events into fewer list
     * rebuilds.
     */
    val refreshThrottle = ThrottledAction(2000)

    override val subscribedEvents: List<EventObservable.Event>
        get() = observedEvents

    /**
     * The base class's events are appended after the six listed here, so replacing
     * subscribedEvents keeps what the base class already listens for.
     */
    private val observedEvents: List<EventObservable.Event> = mutableListOf<EventObservable.Event>(
            EventObservable.Event.CONVERSATION_DELETED,
            EventObservable.Event.FRIENDS_CHANGED,
            EventObservable.Event.HINT_REMOVED,
            EventObservable.Event.PRIVATE_GROUP_CONVERSATION_UPDATE,
            EventObservable.Event.PRIVATE_GROUP_LIST,
            EventObservable.Event.PSESSIONS_UPDATE).apply { addAll(super.subscribedEvents) }


    override fun getClickableView(): View? {
        return view?.findViewById(R.id.header_profile_icon_click_area)
    }

    override fun getAvatarView(): SimpleDraweeView? {
        return view?.findViewById(R.id.plato_image_profile)

    }

    /**
     * The nullable cast means nothing happens if the adapter has not been built yet or was cleared
     * in onDestroyView.
     */
    override fun onAdSdkInitializationFinished() {
        withMainActivity {
            val adapter: ConversationsAdapter? = recyclerView?.adapter as ConversationsAdapter?
            adapter?.refreshAdItems()
        }
    }

    /**
     * The host activity must implement this; onAttach throws a ClassCastException otherwise.
     */
    interface ConversationsFragmentInterface {
        fun openConversation(addressee: Addressee)
        fun openCreateConversation()
        fun onViewClicked()
        fun openPreferenceLanguage()
        fun openLink(url: String)
        fun onGameMessageClicked(message: GameMessage)
        fun openGameHub()
        fun openBackupSettings()
        fun openRooms()
    }

   /**
    * Hints are rebuilt only while the profile hint is still enabled, because that hint's text
    * includes the user's name.
    */
   fun onMeUpdated() {
       withMainActivity {
           if (PrefsHelper.getPrefs(it).getBoolean("platoPrefShowSettingsHint", true)) {
               refreshHintsInConversationsAdapter()
           }
       }
    }

    /**
     * Set in onAttach and cleared in onDetach; every call goes through ?., so adapter clicks after
     * detach do nothing.
     */
    private var listener: ConversationsFragmentInterface? = null


    /**
     * The adapter reports user actions through this object; most of them are passed on to
     * listener.
     */
    private fun prepareConversationsCallback(): AdapterCallback {
        return object : AdapterCallback {
            override fun onLoadMoreBefore(beforeIndex: Long) {

                // The completion lambda calls refreshConversations directly, bypassing
                // refreshThrottle.
                SQLiteThread.instance.loadMoreConversations(beforeIndex) {

                    refreshConversations()
                }
            }

            override fun onConversationLongClicked(conversation: MessageBucket) {
                showConversationActions(conversation)
            }

            /**
             * This is a hard cast, so the getter requires the fragment to be attached to a
             * MainActivity.
             */
            override val activity: Activity
                get() {
                    return this@ConversationsFragment.activity as MainActivity
                }

            override fun onConversationClicked(conversation: MessageBucket) {
                listener?.openConversation(conversation.addressee)
            }

            override fun onPoolClicked(pool: Conversation) {
                PopupUtils.instance.setRemoveGamePopup(this@ConversationsFragment.activity as MainActivity?, pool)
            }

            override fun onMessageClicked(msg: GameMessage) {
                listener?.onGameMessageClicked(msg)
            }

            override fun onFavoriteClicked(favoriteItem: MessageTarget) {
                // Every click is logged, but only kinds 1 to 4 lead anywhere; for example, kind 2
                // with a null addressee is logged and opens nothing.
                UserActivityLogger.logFavoritesClicked(favoriteItem.kind)
                // Kinds 1, 2 and 3 carry an addressee, kind 4 a key
                if (favoriteItem.kind == 1 || favoriteItem.kind == 3 || favoriteItem.kind == 2) {
                    val addressee = favoriteItem.addressee
                    if (addressee != null) {

                        listener?.openConversation(addressee)
                    }
                } else if (favoriteItem.kind == 4) {
                    listener?.openLink(favoriteItem.key)
                }
            }

            override fun onFavoritesEdited() {
                listener?.openCreateConversation()
            }

            override fun onGameTypeClicked(gameType: GameType) {
                listener?.openLink(gameType.id)
            }
        }
    }

    /**
     * Builds the hints in a fixed order: profile, game hub, rooms, backup, preference language. A
     * missing preference key counts as true, so on a fresh install all five appear, provided
     * App.me.name is non-null. With no context the list is empty. Each Hint takes a click action
     * that opens a screen and logs, and a dismiss action that clears the flag; clicking alone does
     * not dismiss.
     */
    private fun prepareHints(): List<Hint> {
        val hints = ArrayList<Hint>()
        val context = this.context ?: return hints
        val prefs = PrefsHelper.getPrefs(context)
        // The profile hint also needs App.me.name to be non-null. Otherwise it is left
        // out even while its flag is true.
        if (prefs.getBoolean("platoPrefShowSettingsHint", true) && App.me.name != null) {
            val hint = Hint({
                listener?.onViewClicked()
                logHintClicked("platoPrefShowSettingsHint")
            }, {
                dismissHint("platoPrefShowSettingsHint")
            })
            // The profile hint carries App.me instead of setting a priority.
            hint.addressee = App.me
            hint.text = Util.fromHtml(getString(R.string.hint_profile, Util.getAddresseeName(App.me, this.context)))
            hints.add(hint)
        }

        if (prefs.getBoolean("platoPrefShowGameHubHint", true)) {
            val hint = Hint({
                listener?.openGameHub()
                logHintClicked("platoPrefShowGameHubHint")
            }, {
                dismissHint("platoPrefShowGameHubHint")
            })
            // The drawable resource id is stored in priority.
            hint.priority = R.drawable.hint_games
            hint.text = getString(R.string.hint_games)
            hints.add(hint)
        }

        if (prefs.getBoolean("platoPrefShowRoomsHint", true)) {
            val hint = Hint({
                listener?.openRooms()
                logHintClicked("platoPrefShowRoomsHint")
            }, {

                dismissHint("platoPrefShowRoomsHint")
            })
            hint.priority = R.drawable.hint_rooms
            hint.text = getString(R.string.hint_rooms)
            hints.add(hint)
        }

        if (prefs.getBoolean("platoPrefShowBackupHint", true)) {
            val hint = Hint({
                listener?.openBackupSettings()
                logHintClicked("platoPrefShowBackupHint")
            }, {

                dismissHint("platoPrefShowBackupHint")
            })
            hint.priority = R.drawable.hint_backup
            hint.text = getString(R.string.register_and_login_in_Settings)
            hints.add(hint)
        }

        if (prefs.getBoolean("platoPrefShowPrefLangHint", true)) {
            val hint = Hint({
                listener?.openPreferenceLanguage()
                logHintClicked("platoPrefShowPrefLangHint")
            }, {
                dismissHint("platoPrefShowPrefLangHint")
            })
            // The language name is looked up only when this hint is actually shown.
            val langName = LanguageRegistry.instance.getSelectedLanguage(context).displayedName
            hint.priority = (R.drawable.hint_preflang)
            hint.text = (Util.fromHtml(getString(R.string.hint_preflang, langName)))
            hints.add(hint)
        }

        return hints
    }


    /**
     * This returns silently without a context and refreshes only when the flag actually flipped,
     * so a second dismiss of the same hint does nothing. Unlike the companion version, it updates
     * this adapter directly instead of firing HINT_REMOVED.
     */
    private fun dismissHint(tag: String) {
        if (consumeHint(context ?: return, tag)) {
            refreshHintsInConversationsAdapter()
        }
    }

    private fun logHintClicked(tag: String) {
        // Maps a preference key to the label sent to the logger; any other key is logged as
        // "Unknown hint type".
        val type = when (tag) {
            "platoPrefShowPrefLangHint" -> "Preference Language"
            "platoPrefShowGameHubHint" -> "Game Hub"
            "platoPrefShowSettingsHint" -> "Profile"
            "platoPrefShowBackupHint" -> "Backup"
            "platoPrefShowRoomsHint" -> "Rooms"
            else -> "Unknown hint type"
        }
        val properties = TreeMap<String, String>()
        properties["Type"] = type
        UserActivityLogger.logActivityAll(UserActivityName.hintClicked, extraInfo = properties)
    }

    /**
     * Event-driven refreshes go through the throttle; direct user actions call
     * refreshConversations instead.
     */
    private fun queueRefreshConversations() {
        refreshThrottle.run {
            withMainActivity {
                refreshConversations()
            }
        }
    }

    /**
     * Returns early once the view is destroyed. The first call after the view is bound builds the
     * adapter with cached favorites and fresh hints, then hands the result of loadFavorites(true)
     * to updateFavorites. Later calls replace only the session-related data; favorites and hints
     * are left to refreshFavorites and refreshHintsInConversationsAdapter.
     */
    private fun refreshConversations() {
        if (recyclerView == null) {
            return
        }

        // Built from the current values of App.activeConversations and App.activePSessions, so
        // removals made just before, as in showConversationActions, take effect in this rebuild.
        val conversationSessions = ConversationSessions(App.activeConversations.values, App.activePSessions.values)
        val pools = Util.getActivePools()
        val matchFailedMessages = Util.getMatchFailedMessages()
        val sessions: List<DiscoverableGamesItem> = Util.getActiveSessionGroups().map { DiscoverableGamesItem(it) }
        if (recyclerView?.adapter == null) {
            val favorites = FavoritesManager.getFavorites()
            val hints = prepareHints()
            val callback = prepareConversationsCallback()
            val adapter = ConversationsAdapter(favorites, conversationSessions, pools,
                    matchFailedMessages, sessions, hints, callback)
            recyclerView?.adapter = adapter
            FavoritesManager.loadFavorites(true) {
                adapter.updateFavorites(it)
            }
        } else {
            (recyclerView?.adapter as ConversationsAdapter?)?.updateSessions(
                    conversationSessions, pools, matchFailedMessages,
                    sessions)
        }
    }

    /**
     * Passes false to loadFavorites, where the initial build passes true.
     */
    private fun refreshFavorites() {
        withMainActivity {
            FavoritesManager.loadFavorites(false) { favoriteItems ->
                (recyclerView?.adapter as ConversationsAdapter?)?.updateFavorites(favoriteItems)
            }
        }

    }

    /**
     * Rebuilds the whole hint list from preferences rather than removing a single entry.
     */
    private fun refreshHintsInConversationsAdapter() {
       withMainActivity {
           (recyclerView?.adapter as ConversationsAdapter?)?.updateHints(prepareHints())
       }
    }

    /**
     * App.lastMaintenanceTime is shown as the count. Any value of zero or below hides the text and
     * both icons. The views are nullable, so calling this before binding or after onDestroyView
     * has no effect.
     */
    fun updateOnlineUsersCount() {
        val peersTotal = App.lastMaintenanceTime
        if (peersTotal > 0) {
            onlineUsersText?.text = peersTotal.toString()
            onlineUsersText?.visibility = View.VISIBLE
            onlineUsersDotIcon?.visibility = View.VISIBLE
            onlineUsersPeopleIcon?.visibility = View.VISIBLE
        } else {
            onlineUsersText?.visibility = View.GONE
            onlineUsersDotIcon?.visibility = View.GONE
            onlineUsersPeopleIcon?.visibility = View.GONE
        }
    }

    /**
     * Detaching the adapter and nulling the views makes later event handlers see a null
     * recyclerView and skip their work. The next onCreateView then builds a fresh adapter, because
     * the new view has none.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView?.adapter = null
        recyclerView = null
        onlineUsersText = null
        onlineUsersDotIcon = null
        onlineUsersPeopleIcon = null
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    private fun bindOnlineUsersViews(view: View) {
        onlineUsersDotIcon = view.findViewById(R.id.online_users_dot_icon)
        onlineUsersText = view.findViewById(R.id.online_users_text_view)
        onlineUsersPeopleIcon = view.findViewById(R.id.online_users_people_icon)
        updateOnlineUsersCount()
    }

    private fun bindRecyclerView(view: View) {
        recyclerView = view.findViewById(R.id.conversations_recycler_view)
        recyclerView?.setItemDecorator(false)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.setHasFixedSize(true)
        (recyclerView?.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The view has just been inflated, so this call always takes the adapter-creation branch.
        refreshConversations()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A failed cast is rethrown with a message naming the context.
            listener = context as ConversationsFragmentInterface?
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement ConversationsFragmentInterface")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The trace covers inflation and both bind steps, including building the adapter.
        val trace = PerfTracer.startTrace("ConversationsFragment.onCreateView")
        val rootView = inflater.inflate(R.layout.plato_fragment_conversations, container, false)
        // The online-users views are bound first; the recycler binding then triggers the first
        // data load.
        bindOnlineUsersViews(rootView)
        bindRecyclerView(rootView)
        trace.stop()
        return rootView
    }

    /**
     * Does nothing until the adapter exists; otherwise it also reloads favorites after passing on
     * the groups.
     */
    fun updatePrivateGroups(groups: List<PrivateGroup>) {
        val adapter = recyclerView?.adapter as ConversationsAdapter?
        if (adapter != null) {
            adapter.updatePrivateGroups(groups)
            refreshFavorites()
        }
    }

    fun updateConversationItem(conversation: MessageBucket) {
        val list = recyclerView?.adapter as ConversationsAdapter?
        list?.updateConversation(conversation)
    }

    /**
     * Deletion happens only after the dialog's confirm action runs; the addressee is captured
     * before the dialog is shown.
     */
    private fun showConversationActions(c: MessageBucket) {
        val addressee = c.addressee
        withMainActivity {
            ActionAlertDialogBuilder(it, R.string.plato_delete_conversation, {
                App.activeConversations.remove(addressee)
                if (addressee is PublicGroup) {
                    removePublicGroupSessions(addressee)
                }
                refreshConversations()
            }).show()
        }
    }

    /**
     * Removing through the iterator avoids a ConcurrentModificationException while scanning.
     * Sessions without a message are kept. For example, with group.id 7, a session whose Group
     * addressee has publicGroupId 7 is removed, and one with 8 is kept.
     */
    private fun removePublicGroupSessions(group: PublicGroup) {
        val iterator = App.activePSessions.values.iterator()

        while (iterator.hasNext()) {
            val session = iterator.next()
            val message = session.message
            if (message == null) {
                continue
            }

            if (message.addressee is Group) {

                if (group.id == message.addressee.publicGroupId) {
                    iterator.remove()
                }
            }
        }
    }

    fun onProfilesUpdated(addressees: List<Addressee>) {
       withMainActivity {
           // A safe cast here, so a different adapter type is skipped rather than throwing; an
           // empty list changes nothing.
           val adapter: ConversationsAdapter? = recyclerView?.adapter as? ConversationsAdapter
           if (adapter != null) {
               for (addressee in addressees) {
                   adapter.updateAddressee(addressee)
               }
           }
       }
    }
    override fun onEvent(eventType: Event, payload: EventObservable.EventPayload?) {
        // The base class handles the event first; events not matched below are ignored here.
        super.onEvent(eventType, payload)

        when (eventType) {
            Event.PSESSIONS_UPDATE,
            Event.CONVERSATION_DELETED -> {
                queueRefreshConversations()
            }
            Event.PRIVATE_GROUP_CONVERSATION_UPDATE -> {
                // A payload of any other type is ignored.
                if (payload is ConversationUpdate) {
                    updatePrivateGroups(payload.updatedGroups)
                }
            }
            Event.PRIVATE_GROUP_LIST -> {
                refreshFavorites()
            }

            Event.FRIENDS_CHANGED -> {
                refreshFavorites()
            }
            Event.HINT_REMOVED -> {
                refreshHintsInConversationsAdapter()
            }
            Event.MY_PROFILE_UPDATED -> {
                onMeUpdated()
            }
            else -> {
            }
        }
    }

    /**
     * These static helpers let other screens dismiss a hint without a fragment instance; the
     * HINT_REMOVED event they fire makes each subscribed fragment rebuild its hints.
     */
    companion object {

        val className: String = ConversationsFragment::class.java.simpleName

        fun dismissBackupHint(context: Context?) {
            dismissHint(context, "platoPrefShowBackupHint")
        }
        /**
         * A null context is ignored, and the event fires only when the flag was still true.
         */
        fun dismissHint(context: Context?, hint: String?) {
            if (context == null) return

            if (consumeHint(context, hint)) {
                EventObservable.fireEvent(Event.HINT_REMOVED)
            }
        }

        fun dismissGameHubHint(context: Context?) {
            dismissHint(context, "platoPrefShowGameHubHint")
        }
        /**
         * A missing key reads as true. The method returns true only on the change from true to
         * false, so repeated calls return false. apply updates the in-memory value at once, so a
         * prepareHints call made right afterwards already leaves the hint out.
         */
        private fun consumeHint(context: Context, hint: String?): Boolean {
            val prefs = PrefsHelper.getPrefs(context)
            if (prefs.getBoolean(hint, true)) {
                prefs.edit().putBoolean(hint, false).apply()
                return true
            }
            return false
        }

        fun dismissPrefLangHint(context: Context?) {
            dismissHint(context, "platoPrefShowPrefLangHint")
        }

        fun dismissSettingsHint(context: Context?) {
            dismissHint(context, "platoPrefShowSettingsHint")
        }

        fun dismissRoomsHint(context: Context?) {
            dismissHint(context, "platoPrefShowRoomsHint")
        }
    }
}
