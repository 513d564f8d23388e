/*
 * Base fragment for a group conversation screen with three pager pages: chat, game tables and
 * online members. Subclasses supply the addressee, message loading and sending, and the game
 * types. onCreateView builds the pages in a fixed order: the pager first, then the actives list,
 * progress bar, pager adapter, conversation list, chat box, favorite button and games list. After
 * that, incoming messages, table lists and profile or session events come in through the public
 * methods and onEvent, and each update is applied to the matching adapter. View references are
 * cleared in onDestroyView, while the Realm opened when the object is built stays open until
 * onDestroy.
 */
package com.belberix.ui.full

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.plato.android.R
import com.belberix.App
import com.belberix.ReportUserPoster
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.event.EventObservable.Event.MY_PROFILE_UPDATED
import com.belberix.event.EventObservable.Event.PSESSIONS_UPDATE
import com.belberix.event.EventObservable.Event.PUBLIC_GROUP_ACTIVES_UPDATE
import com.belberix.event.EventObservable.Event.PUBLIC_GROUP_TABLE_UPDATE
import com.belberix.event.EventObservable.Event.USER_EFFECTS_UPDATED
import com.belberix.event.EventObservable.Event.USER_PROFILE_UPDATED
import com.belberix.game.type.GameTypeManager
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.messages.Message
import com.belberix.realm.RealmData
import com.belberix.rooms.BlockedTableManager
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PublicGroup
import com.belberix.ui.adapter.GroupGamesAdapter
import com.belberix.ui.adapter.PublicGroupActivesAdapter
import com.belberix.ui.customview.CustomFontTabLayout
import com.belberix.ui.customview.MoPubBannerContainer
import com.belberix.ui.customview.chooser.MultipleChooser
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util
import java.lang.ref.WeakReference
import java.util.ArrayList
import plato.lib.common.UUID
import unnamed.ActivesUpdateDeliverable
import unnamed.FavoritesManager
import unnamed.GameChooserView
import unnamed.GameMessage
import unnamed.GameType
import unnamed.GamesChooserPopup
import unnamed.GroupConversationAdapter
import unnamed.LogDispatcher
import unnamed.PSessionsUpdateDeliverable
import unnamed.PublicGroupRegistry
import unnamed.PublicGroupTable
import unnamed.PublicGroupTableUpdateDeliverable
import io.realm.Realm
import unnamed.TabPagerAdapter2 as TabPagerAdapter
import unnamed.ChatTextMessage
import unnamed.ProfileUpdateMessage

/**
 * Subclasses must implement currentAddressee, sendChatText, availableGameTypes, onChatBoxReady and
 * loadMessagesBefore, and currentAddressee is already called during onCreateView.
 */
abstract class BaseGroupFragment : BaseConversationFragment() {

    /**
     * The Realm is a field opened when the fragment object is built, and the conversation
     * adapter's listener hands it out through getRealm, so it is closed with the fragment itself
     * rather than with its view.
     */
    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    /**
     * Logical pages of the pager; their positions come from pageOrder, not from the enum order.
     */
    enum class PAGE {
        CHAT, GAMES, ONLINE
    }

    /**
     * Pairs each page with its banner container view id and ad unit string resource, so that
     * onDestroyView can release all three containers by iterating values().
     */
    enum class AD(val containerResId: Int, val adUnitIdRes: Int) {
        CHAT(R.id.group_ad_chat_container, R.string.mopub_banner_unit_group_chat),
        GAMES(R.id.group_ad_games_container, R.string.mopub_banner_unit_group_games),
        ONLINE(R.id.group_ad_online_container, R.string.mopub_banner_unit_group_online);

        companion object {
            fun forPage(page: PAGE): AD = when (page) {
                PAGE.CHAT -> CHAT
                PAGE.GAMES -> GAMES
                PAGE.ONLINE -> ONLINE
            }
        }
    }

    /**
     * Adapter of this list is also read back by onActivesUpdated through a cast.
     */
    protected var activesRecyclerView: VerticalDecoratedRecyclerView? = null
    private var activesAdapter: PublicGroupActivesAdapter? = null

    private var gamesAdapter: GroupGamesAdapter? = null

    private var conversationRecyclerView: RecyclerView? = null
    protected var conversationAdapter: GroupConversationAdapter? = null
    protected var addresseeTextView: TextView? = null

    /**
     * Set to true when the scroll listener requests older messages, which blocks further requests
     * until it is set back to false.
     */
    var loadingMore = false
    /**
     * Read and cleared by hasCustomBack.
     */
    var popupDismissPending = false
    protected var viewPager: ViewPager? = null
    private var progressBar: ProgressBar? = null

    /**
     * Non-null only while a buffered flush is scheduled; the flush sets it back to null.
     */
    private var pendingRunnable: Runnable? = null
    /**
     * When true, onNewMessage buffers messages instead of appending them; each flush recomputes it
     * from the size of the burst.
     */
    var bufferMessages = false
    /**
     * Cleared when the user starts dragging the conversation and set again when scrolling stops at
     * the last item; it decides whether incoming messages scroll the list.
     */
    private var autoScroll = true
    /**
     * Time of the last online-title update, used by scrollTo to throttle updates.
     */
    private var lastScrollTime = 0L

    private var favoriteButton: ImageButton? = null

    /**
     * Maps each page to its pager index; setupViewPagerPage swaps chat and games for public
     * groups.
     */
    private var pageOrder: Map<PAGE, Int> = mapOf(
            PAGE.CHAT to 0,
            PAGE.GAMES to 1,
            PAGE.ONLINE to 2
    )

    // Messages collected while a burst is buffered, flushed by pendingRunnable
    private var pendingMessages = arrayListOf<Message>()

    /**
     * Opened when the fragment is constructed, before any view exists.
     */
    private val realm: Realm = RealmData.openRealm()

    /**
     * Combined subscription list, computed once in init and returned by subscribedEvents.
     */
    private val groupEvents: List<EventObservable.Event>

    /**
     * super.subscribedEvents reads the base class list, so the result is the four group events
     * followed by the inherited ones.
     */
    init {
        val eventList = mutableListOf<EventObservable.Event>(
                PUBLIC_GROUP_ACTIVES_UPDATE,
                PUBLIC_GROUP_TABLE_UPDATE,
                USER_PROFILE_UPDATED,
                PSESSIONS_UPDATE
        )

        eventList.addAll(super.subscribedEvents)
        groupEvents = eventList
    }

    /**
     * Returns the list built in init, so adding an event to the when in onEvent has no effect
     * unless it is also subscribed here or in the base class.
     */
    override val subscribedEvents: List<EventObservable.Event>
        get() = groupEvents

    /**
     * With popupDismissPending set, the popup is dismissed and false is returned so back handling
     * goes on; otherwise the result of dismissPopupWindow is returned.
     */
    override fun hasCustomBack(): Boolean {
        return if (popupDismissPending) {
            PopupUtils.dismissPopupWindow()
            popupDismissPending = false
            false
        } else {
            PopupUtils.dismissPopupWindow()
        }
    }

    /**
     * Called often, including from onCreateView and from event handlers, so it must be usable
     * before the view exists.
     */
    abstract fun currentAddressee(): Addressee

    /**
     * Re-applies the current user's profile to the actives and conversation adapters.
     */
    override fun refreshContent() = onProfileUpdated(App.me)

    /**
     * The currentTime value is passed as the key of the message to remove.
     */
    override fun onDelayElapsed(currentTime: Long) {
        // The deleted message's row is removed.
        conversationAdapter?.removeMessage(currentTime, true)
    }

    abstract fun sendChatText(chatText: String)
    abstract fun availableGameTypes(): Array<GameType>
    abstract fun onChatBoxReady(rootView: View)
    /**
     * Called with Long.MAX_VALUE to load the first page, then with the oldest shown message time
     * while the user scrolls up.
     */
    abstract fun loadMessagesBefore(messageTime: Long)

    /** Do post group stop */
    open fun onGroupStopped() {}
    /** Do post group pause. */
    open fun onGroupPaused() {}
    /** Override this method to customize how sender message color are displayed. */
    open fun getSenderColor(sender: Individual, currentColor: Int) = currentColor

    /**
     * Order matters: viewPager must be assigned before setupViewPagerPage and updateGamesTitle
     * read it, and setupChatBox runs before onChatBoxReady so subclasses find the chat box already
     * configured.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.plato_fragment_group, container, false) as ViewGroup
        viewPager = rootView.findViewById(R.id.group_view_pager)
        setActivesRecyclerView(rootView)
        setConversationProgressBar(rootView)
        setupViewPagerPage(rootView)
        setConversationRecyclerView(rootView)
        updateGamesTitle()
        addresseeTextView = rootView.findViewById(R.id.plato_addressee)
        addresseeTextView?.typeface = MainActivity.Fonts.instance.boldFont
        updateAddresseeText()
        setupChatBox(rootView)
        onChatBoxReady(rootView)
        setFavoriteButton(rootView)
        setGamesRecyclerView(rootView)
        // Handler() binds to the calling thread's looper, so the chooser lists are refilled on
        // that thread two seconds after the view is created.
        Handler().postDelayed(::updateChooserPopup, 2000L)
        return rootView
    }

    /**
     * Releases the banners in all three ad containers and detaches adapters before nulling the
     * references, so no view or adapter outlives the view hierarchy; super is called last.
     */
    override fun onDestroyView() {
        for (ad in AD.values()) {
            viewPager
                    ?.findViewById<MoPubBannerContainer>(ad.containerResId)
                    ?.releaseAds()
        }

        viewPager?.adapter = null
        viewPager = null

        addresseeTextView = null
        activesRecyclerView?.adapter = null
        activesRecyclerView = null
        gamesAdapter = null
        conversationRecyclerView?.adapter = null
        conversationRecyclerView = null
        conversationAdapter = null
        progressBar = null
        favoriteButton = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Messages may already be loaded when the fragment becomes visible again, in which case
        // the spinner is hidden at once.
        if ((conversationAdapter?.itemCount ?: 0) > 0) {
            hideProgressBar()
        }
    }

    override fun onResume() {
        super.onResume()
        // If our messages have loaded, stop showing the progress bar
        conversationAdapter?.also {
            if (it.itemCount > 0) {
                hideProgressBar()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Subclass hook, run after the base onStop.
        onGroupStopped()
    }

    override fun onPause() {
        super.onPause()
        // Subclass hook, run after the base onPause.
        onGroupPaused()
    }

    // region Setup

    private fun setConversationRecyclerView(rootView: View) {
        // Private groups get a differently configured adapter; the flag is read once, at view
        // creation.
        val isPrivate = currentAddressee() is PrivateGroup
        conversationAdapter = GroupConversationAdapter(isPrivate, object : GroupConversationAdapter.GroupConversationAdapterListener() {
            override fun getMainActivity(): MainActivity {
                return this@BaseGroupFragment.activity as MainActivity
            }

            override fun getSenderColor(sender: Individual): Int {
                // The listener's default color is passed into the fragment's overridable
                // getSenderColor, so subclasses can only adjust it.
                return this@BaseGroupFragment.getSenderColor(sender, super.getSenderColor(sender))
            }

            override fun getRealm(): Realm {
                return realm
            }

            override fun showProfileCard(clickableView: View, params: ProfileCardDialog.DialogValues) {
                // Installs a click listener on the given view instead of showing the card at once;
                // the card opens on the user's tap.
                clickableView.setOnClickListener {
                    PopupUtils.showProfileCard(this@BaseGroupFragment.activity as MainActivity, params)
                }
            }

            override fun onGameClick(gameMessage: GameMessage) {
                withMainActivity {
                    it.onGameMessageClicked(gameMessage)
                }
            }

            override fun onTextLongClick(message: ChatTextMessage, displayedText: String) {
                showTextMessageOptions(message, displayedText)
            }

            override fun onMessageRetry(message: Message) {
                // Returns without showing anything if the adapter or the activity is already gone.
                val adapter = conversationAdapter ?: return
                PopupUtils.showResendPopup(this@BaseGroupFragment.activity ?: return, message, adapter)
            }
        })
        conversationRecyclerView = rootView.findViewById<RecyclerView>(R.id.conversation_recycler_view)
        //initialize the adapter with all the messages
        loadMessagesBefore(Long.MAX_VALUE)

        conversationRecyclerView?.layoutManager = LinearLayoutManager(context)
        // Fixed size is declared while messages are still added, so the list does not measure
        // itself again for every insert.
        conversationRecyclerView?.setHasFixedSize(true)
        conversationRecyclerView?.adapter = conversationAdapter
        conversationRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // loadingMore prevents a flood of requests, because onScrolled fires many times
                // during one fling.
                if (!loadingMore) {
                    val lm = recyclerView.layoutManager as LinearLayoutManager
                    val firstVisible = lm.findFirstVisibleItemPosition()
                    //if we are within 32 messages of the top request the next messages
                    if (firstVisible < 32) {
                        val adapter = conversationAdapter
                        if (adapter != null) {
                            loadMessagesBefore(adapter.getOldestMessageTime())
                            loadingMore = true
                        }
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Auto-scroll comes back only when the list stops exactly on its last item, and
                // any drag turns it off.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (isAtBottom()) {
                        autoScroll = true
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // cancel auto scroll
                    autoScroll = false
                }
            }

            private fun isAtBottom(): Boolean {
                val manager = conversationRecyclerView?.layoutManager as LinearLayoutManager?
                val count = conversationAdapter?.itemCount ?: 0
                // For an empty adapter count - 1 is -1, which equals RecyclerView.NO_POSITION, so
                // an empty list counts as being at the bottom.
                return manager != null && manager.findLastVisibleItemPosition() == count - 1
            }
        })

        conversationRecyclerView?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (bottom < oldBottom) {
                // A smaller bottom means the list was shrunk, for example by the soft keyboard;
                // the scroll is posted so it runs after the new layout.
                v.post(::scrollListToLastMessage)
            }
        }
    }


    private fun setGamesRecyclerView(rootView: View) {
        val gamesRecyclerView: VerticalDecoratedRecyclerView = rootView.findViewById(R.id.games_recycler_view)
        gamesRecyclerView.setBottomAlignedEnabled()
        gamesRecyclerView.layoutManager = LinearLayoutManager(context)
        gamesRecyclerView.setHasFixedSize(true)
        // Starts with an empty table list; tables arrive later through updateTables and
        // updateTable.
        val tables = ArrayList<PublicGroupTable>()
        // The first callback opens or joins the tapped table, and the second offers to block it.
        gamesAdapter = GroupGamesAdapter(tables, { gameTable ->
            onGameTableTapped(gameTable)
        }, { gameTable ->
            showTableBlockDialog(gameTable)
        })
        gamesRecyclerView.adapter = gamesAdapter
    }

    private fun setConversationProgressBar(rootView: View) {
        progressBar = rootView.findViewById(R.id.conversation_progress_bar)
        // The spinner stays visible until hideProgressBar runs after messages or tables arrive.
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Resets the groups version and refreshes public groups so the list can be fetched again,
     * tells the user, logs a warning and leaves the screen via back.
     */
    fun handleMissingGroupId(isPrivate: Boolean) {
        GroupManager.instance.resetGroupsVersion()
        val mainActivity = activity as MainActivity?
        mainActivity?.refreshPublicGroups()
        showToastResId(if (isPrivate) {
            R.string.private_group_null_private_group
        } else {
            R.string.public_group_null_public_group
        })
        LogDispatcher.instance.logWarning("Unable to initialize ${if (isPrivate) {
            "PrivateGroup"
        } else {
            "PublicGroup"
        }}: missing group id in arguments", "error")

        activity?.onBackPressed()
    }

    // endregion

    // region Message Handling

    protected fun updateMessageStatus(timestamp: Long, status: Message.Status) {
        // takeIf passes the adapter on only when updateStatus returned false, and a null adapter
        // skips both steps.
        conversationAdapter?.takeIf {
            !it.updateStatus(timestamp, status)
        }?.also {
            // Message is not in the adapter yet, check our buffered messages
            val pos = Message.findIndexByLocalId(timestamp, pendingMessages)
            if (pos != -1) {
                pendingMessages[pos].status = status
            }
        }
    }

    fun containsMessage(text: String, groupId: UUID): Boolean {
        // Returns false when no adapter exists.
        return conversationAdapter?.markSentMessageReceived(text, groupId) ?: false
    }

    fun onNewMessage(message: Message) {
        // Messages arriving while the fragment is not active are dropped here and not buffered.
        if (isFragmentActive) {
            if (bufferMessages) {
                bufferMessage(message)
            } else {
                appendMessage(message)
            }
        }
    }

    private fun appendMessage(newMsg: Message) {
        val adapter = conversationAdapter
        if (adapter != null) {
            val didAppend = adapter.appendMessage(newMsg)
            // The user's own messages always scroll to the bottom, while incoming TO_ME messages
            // scroll only if the user has not dragged away.
            if (didAppend &&
                    (newMsg.status != Message.Status.TO_ME || autoScroll)
            ) {
                scrollListToLastMessage()
            }
        }
        hideProgressBar()
    }

    // Collects a burst of messages and shows them together after a short delay
    private fun bufferMessage(newMsg: Message) {
        // The first message of a burst starts a new list and schedules one flush 500 ms later, and
        // later messages in that window only join the list.
        if (pendingRunnable == null) {
            pendingMessages = ArrayList()
            val runnable = Runnable {
                refreshMessagesView()
                pendingRunnable = null
                // Example: four messages in the window give 4 > 2, so buffering stays on; with one
                // or two messages new messages are appended directly again.
                bufferMessages = pendingMessages.size > 2
            }
            pendingRunnable = runnable
            Handler().postDelayed(runnable, 500)
        }
        pendingMessages.add(newMsg)
    }
    // endregion

    // region Chat Box
    open fun setupChatBox(rootView: View): EditText {
        val chatBox: EditText = rootView.findViewById(R.id.plato_conversation_chat_box)
        val sendButton: ImageView = rootView.findViewById(R.id.plato_button_send)

        // Registered for the current addressee at view creation.
        setChatBoxTextChangedListener(chatBox, sendButton, currentAddressee())

        chatBox.setOnClickListener {
            Util.showKeyboard(chatBox)
            PopupUtils.dismissPopupWindow()
        }

        // Focus starts on the chat box even when another page is shown first.
        chatBox.requestFocus()

        sendButton.setColorFilter(MainActivity.Palette.instance.chatBarTintColor)
        sendButton.setOnClickListener {
            // Whitespace-only input is not sent, but the box is cleared either way.
            val chatText = chatBox.text.toString().trim()
            if (chatText.isNotEmpty()) {
                sendChatText(chatText)
            }
            //clear the chat box
            chatBox.setText("")
        }
        return chatBox
    }

    // endregion

    // region utilities
    protected fun hideProgressBar() {
        // Does nothing once the view is destroyed or the fragment is inactive.
        val progressBar = progressBar ?: return
        if (!isFragmentActive) return

        progressBar.visibility = View.GONE
    }

    override fun onEvent(eventType: EventObservable.Event, payload: EventObservable.EventPayload?) {
        // Each branch casts the payload to the type that event carries, and a different payload
        // type throws ClassCastException.
        super.onEvent(eventType, payload)

        when (eventType) {
            PUBLIC_GROUP_ACTIVES_UPDATE -> {
                val activesDeliverable = payload as ActivesUpdateDeliverable
                onActivesUpdated(activesDeliverable.groupId)
            }
            PUBLIC_GROUP_TABLE_UPDATE -> {
                val tableDeliverable = payload as PublicGroupTableUpdateDeliverable
                onGameTableUpdatedOnUi(tableDeliverable.table)
            }
            USER_PROFILE_UPDATED -> {
                val msg = payload as ProfileUpdateMessage.IndividualEnvelope
                onProfileUpdated(msg.individual)
            }
            // These two events are not among the four added in init, so they arrive only through
            // the inherited subscriptions.
            MY_PROFILE_UPDATED,
            USER_EFFECTS_UPDATED -> {
                onProfileUpdated(App.me)
            }
            PSESSIONS_UPDATE -> {
                val p = payload as PSessionsUpdateDeliverable
                onPSessionsUpdated(p.pSessions)
            }
            else -> {
            }
        }
    }

    /**
     * Each session is applied both to its table row and to the chat messages that refer to it.
     */
    private fun onPSessionsUpdated(pSessions: List<App.PSession>) {
        for (pSession in pSessions) {
            gamesAdapter?.updateSession(pSession)
            conversationAdapter?.refreshPSession(pSession)
        }
    }

    fun updateTables(tables: List<PublicGroupTable>, groupId: UUID) {
        // Lists for another group, or lists arriving while inactive, are ignored.
        if (!isFragmentActive || groupId != currentAddressee().id) return

        // Replaces the whole list, refreshes the tab count and hides the spinner, since tables
        // count as loaded content.
        gamesAdapter?.replaceTables(tables)
        updateGamesTitle()
        hideProgressBar()
    }

    /**
     * Removes the given table from the games list and updates the tab count; blockTable uses it
     * after a successful block.
     */
    fun onGameTableUpdated(table: PublicGroupTable) {
        if (!isFragmentActive || table.publicGroupId != currentAddressee().id) return

        gamesAdapter?.removeTable(table)
        updateGamesTitle()
    }

    private fun onGameTableUpdatedOnUi(updatedTable: PublicGroupTable) {
        // The group check runs on the caller's thread, and the adapter change is run through
        // runOnUiThread; with no activity nothing changes.
        if (!isFragmentActive || updatedTable.publicGroupId != currentAddressee().id) return

        activity?.runOnUiThread {
            gamesAdapter?.updateTable(updatedTable)
            updateGamesTitle()
        }
    }

    /**
     * Ignores updates for other groups or while inactive.
     */
    fun onActivesUpdated(groupId: UUID) {

        if (currentAddressee().id != groupId || !isFragmentActive) return

        (activesRecyclerView?.adapter as PublicGroupActivesAdapter?)?.also { activesAdapter ->
            val activesUpdated = PublicGroupRegistry.instance.getMembers(currentAddressee().id)
            // Members are reread from the registry for the current group rather than taken from
            // the event.
            activesAdapter.setFriends(activesUpdated)

            // The member count goes to scrollTo, which writes it into the online tab title.
            scrollTo(activesUpdated.size)
        }

    }

// endregion

    private fun updateGamesTitle() {
        (viewPager?.adapter as TabPagerAdapter?)?.updateGamesTitle(gamesAdapter?.itemCount ?: 0)
    }

    private fun onGameTableTapped(publicGroupTable: PublicGroupTable) {
        // Tables whose game type and level are unknown are ignored.
        val gameType = GameTypeManager.instance.getGameType(publicGroupTable.gameTypeId, publicGroupTable.tableLevel) ?: return
        // Only unlocked public-group tables with a positive maxPlayers ask for confirmation first;
        // private groups join directly.
        val shouldConfirmJoining = currentAddressee() is PublicGroup && isJoinableTable(publicGroupTable)

        withMainActivity {
            if (!gameType.isSupported()) {
                PopupUtils.showGameRequiresUpdateDialog(it)
            } else if (shouldConfirmJoining) {
                PopupUtils.showConfirmJoinGameDialog(activity, publicGroupTable) {
                    joinTable(publicGroupTable, gameType)
                }
            } else {
                joinTable(publicGroupTable, gameType)
            }
        }
    }

    /**
     * Writes the session and group locally before entering the game, so the game screen can find
     * them.
     */
    private fun joinTable(publicGroupTable: PublicGroupTable, gameType: GameType) {
        withMainActivity {
            val publicGroupTableId = publicGroupTable.pSessionId
            val groupId = publicGroupTable.publicGroupId
            val isJoinable = isJoinableTable(publicGroupTable)

            // Build a local session for the table before joining it
            val session = GroupManager.instance.createPSessionFromTable(gameType, publicGroupTable, null)
            SQLiteThread.instance.upsertPSession(session)

            // Only joinable tables are registered as active sessions and need a join request to
            // the server.
            if (isJoinable) {
                App.activePSessions[publicGroupTableId] = session
            }

            val group = PublicGroupTable.toGroup(publicGroupTable)
            SQLiteThread.instance.upsertGroup(group)

            // The join request holds the activity only weakly, and its callback looks the activity
            // up again before entering the session.
            val activity = WeakReference(it)
            if (isJoinable) {
                GroupManager.instance.sendJoinPublicGroupGame(activity, publicGroupTableId, groupId) {
                    withMainActivity { innerActivity ->
                        innerActivity.joinGroupSession(group, session)
                    }
                }
            } else {
                it.joinGroupSession(group, session)
            }
        }
    }

    private fun blockTable(publicGroupTable: PublicGroupTable) {
        // All follow-up steps run only in the success callback: a toast, removal of the table and
        // removal of its chat messages.
        BlockedTableManager.block(publicGroupTable.pSessionId) {
            App.showToastRes(R.string.block_table_success)
            onGameTableUpdated(publicGroupTable)
            onPSessionRemoved(publicGroupTable.pSessionId)
        }
    }

    private fun showTableBlockDialog(publicGroupTable: PublicGroupTable) {
        withMainActivity {
            val description = getString(R.string.block_table_dialog_description)
            // The cancel action is empty, so dismissing changes nothing.
            PopupUtils.showTitledDialogWithButtons(
                    it,
                    R.string.block_table_dialog_title,
                    description,
                    R.string.Delete,
                    R.string.plato_cancel,
                    {
                        blockTable(publicGroupTable)
                    },
                    {
                    })
        }
    }

    /**
     * Assumes the container exists in the layout; requireActivity throws if the fragment is
     * detached.
     */
    private fun showAdBanner(rootView: ViewGroup, ad: AD) {
        val bannerContainer = rootView.findViewById<MoPubBannerContainer>(ad.containerResId)
        bannerContainer.withUpSellButton(requireActivity())
        bannerContainer.loadAdUnit(ad.adUnitIdRes)
    }

    fun onPSessionRemoved(pSessionId: UUID) {
        // Ignored while inactive, so stale session messages remain until the list is rebuilt.
        if (!isFragmentActive) {
            return
        }

        conversationAdapter?.removeMessagesForPSession(pSessionId)
    }

    fun onProfileUpdated(individual: Individual) {
        // Updates are skipped when no main activity is available.
        withMainActivity {
            activesAdapter?.updateIndividual(individual)
            conversationAdapter?.setIndividualUpdate(individual)
        }
    }

    /**
     * Applies each profile in turn through onProfileUpdated.
     */
    fun onProfilesUpdated(individuals: List<Individual>) {
        for (individual in individuals) {
            onProfileUpdated(individual)
        }
    }

    private fun setupViewPagerPage(rootView: ViewGroup) {
        // Public groups open on the games page. Example: GAMES gets 0 and CHAT gets 1, so the chat
        // box is the second tab.
        if (currentAddressee() is PublicGroup) {
            pageOrder = mapOf(
                    PAGE.GAMES to 0,
                    PAGE.CHAT to 1,
                    PAGE.ONLINE to 2
            )
        }
        // The tab layout is looked up inside the pager, not in the root view.
        val tabLayout = viewPager?.findViewById<CustomFontTabLayout>(R.id.groupPagerTabLayout)
        context?.also {
            val pagerAdapter = TabPagerAdapter(it, tabLayout, pageOrder)
            viewPager?.adapter = pagerAdapter
            // A limit of 2 keeps all three pages alive, so switching tabs does not recreate their
            // lists.
            viewPager?.offscreenPageLimit = 2
            viewPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

                // Set when the games page is selected, so that the keyboard is hidden again once
                // the swipe settles.
                var scrolled: Boolean = false

                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_IDLE && scrolled) {
                        context?.also {
                            Util.hideKeyboardFromWindow(it, rootView)
                        }
                        scrolled = false
                    }
                }

                override fun onPageSelected(i: Int) {
                    // Reverse lookup from pager index to page; first throws if no page has index
                    // i, which cannot happen while the map covers indices 0 to 2.
                    val page = pageOrder.keys.first { i == pageOrder.getValue(it) }
                    showAdBanner(rootView, AD.forPage(page))
                    // Despite its name, updateTabTitle only logs which tab the user viewed.
                    updateTabTitle(i)
                    Util.hideKeyboardForFragment(this@BaseGroupFragment)
                    if (i == pageOrder.getValue(PAGE.GAMES)) {
                        context?.also {
                            Util.hideKeyboardFromWindow(it, rootView)
                        }
                        scrolled = true
                    } else if (i == pageOrder.getValue(PAGE.CHAT)) {
                        // Returning to chat gives the input focus back to the chat box.
                        val conversationChatBoxView: EditText = rootView.findViewById(R.id.plato_conversation_chat_box)
                        conversationChatBoxView.requestFocus()
                    }
                    PopupUtils.dismissPopupWindow()
                }

                private fun updateTabTitle(i: Int) {
                    val userActivityName: UserActivityLogger.UserActivityName
                    if (i == pageOrder.getValue(PAGE.CHAT)) {
                        userActivityName = UserActivityLogger.UserActivityName.roomChat
                    } else if (i == pageOrder.getValue(PAGE.GAMES)) {
                        userActivityName = UserActivityLogger.UserActivityName.roomGames
                    } else {
                        userActivityName = UserActivityLogger.UserActivityName.roomOnlines
                    }
                    UserActivityLogger.logActivityWithIds(userActivityName, null, currentAddressee().id.toString())
                }
            })

            // The page with index 0 is selected, and its banner is loaded explicitly.
            val firstPage = pageOrder.keys.first { page -> pageOrder.getValue(page) == 0 }
            viewPager?.currentItem = pageOrder.getValue(firstPage)
            showAdBanner(rootView, AD.forPage(firstPage))
        }
    }

    private fun setActivesRecyclerView(rootView: View) {
        activesRecyclerView = rootView.findViewById(R.id.actives_recycler_view)
        activesRecyclerView?.setBottomAlignedEnabled()
        activesRecyclerView?.layoutManager = LinearLayoutManager(context)
        activesRecyclerView?.setHasFixedSize(true)

        // Tapping a member opens their profile card; the report block builds report params from
        // the chat text messages shown at the time it runs.
        val adapter = PublicGroupActivesAdapter { friend ->
            val profileCardParams = ProfileCardDialog.DialogValues(
                    friend,
                    null,
                    true,
                    null
            ) {
                val messages = conversationAdapter?.getMessages()

                val params = ReportUserPoster.Params()
                params.from = ReportUserPoster.From.ROOMS_CHAT
                params.setMessages(messages?.filterIsInstance<ChatTextMessage>())
                params.reportedName = friend.safeName
                params
            }
            PopupUtils.showProfileCard(activity as MainActivity, profileCardParams)
        }

        activesRecyclerView?.adapter = adapter
        activesAdapter = adapter
    }

    protected fun scrollListToLastMessage() {
        val adapter = conversationAdapter ?: return
        // Example: with 10 items the list scrolls to position 9; with no items nothing happens.
        if (adapter.itemCount == 0) return

        conversationRecyclerView?.scrollToPosition(adapter.itemCount - 1)
    }

    private fun refreshMessagesView() {
        // Replaces the adapter's contents with the buffered list.
        conversationAdapter?.replaceMessages(pendingMessages)

        scrollListToLastMessage()
        hideProgressBar()
    }

    protected fun updateAddresseeText() {
        addresseeTextView?.text = currentAddressee().safeName
    }

    protected fun updateChooserPopup() {
        // Both chooser lists are refilled with the same two-per-row layout.
        MultipleChooser.applyGamesList {
            fillChooserLayout(it)
        }
        GamesChooserPopup.populateGameList {
            fillChooserLayout(it)
        }
    }

    /**
     * If a popup is already open, only the requested page is selected; otherwise the chat page
     * opens the multi chooser sized to the keyboard, and any other page, or a missing pager, opens
     * the games chooser.
     */
    fun showChooserPopup(chatBoxContainer: View, page: MultipleChooser.Page) {
        val currentActivity = activity ?: return
        if (PopupUtils.popupWindow != null) {
            MultipleChooser.selectPage(page)
            return
        }
        val chooserContainer = currentActivity.findViewById<View>(R.id.plato_container_chooser) as ViewGroup
        val currentItem = viewPager?.currentItem
        if (currentItem != pageOrder.getValue(PAGE.CHAT)) {
            GamesChooserPopup.show(currentActivity, chooserContainer) {
                fillChooserLayout(it)
            }
        } else {
            MultipleChooser.show(currentActivity, page, getKeyboardHeight(), listOf(chatBoxContainer), chooserContainer) {
                fillChooserLayout(it)
            }
            scrollListToLastMessage()
        }
    }

    // Lays the available game types out two per row
    private fun fillChooserLayout(layout: LinearLayout) {
        // Example: five game types give rows (1, 2) and (3, 4), then a last row with only type 5
        // on the left.
        layout.removeAllViews()
        val gameTypes = availableGameTypes()
        var leftGameType: GameType? = null
        var count = 0
        for (gameType in gameTypes) {
            if (++count == 1) {
                leftGameType = gameType
            } else if (count == 2) {
                val context = context
                if (context != null) {
                    val chooserView = GameChooserView(context)
                    chooserView.setLeftChooserImage(leftGameType)
                    chooserView.setLeftText(leftGameType?.localeData?.title, null)
                    chooserView.setLeftChooserOnClickListener(getChooserImageOnClickListener(leftGameType, currentAddressee()))
                    chooserView.setRightChooserImage(gameType)
                    chooserView.setRightText(gameType.localeData.title, null)
                    chooserView.setRightChooserOnClickListener(getChooserImageOnClickListener(gameType, currentAddressee()))
                    layout.addView(chooserView)
                    count = 0
                }
            }
        }
        if (count == 1) {
            val context = context
            if (context != null) {
                val chooserView = GameChooserView(context)
                chooserView.setLeftChooserImage(leftGameType)
                chooserView.setLeftText(leftGameType?.localeData?.title, null)
                chooserView.setLeftChooserOnClickListener(getChooserImageOnClickListener(leftGameType, currentAddressee()))
                layout.addView(chooserView)
            }
        }
    }

    /**
     * A null game type only closes the popup. Unsupported types prompt for an update. Types
     * already present among the group's tables show the existing-games dialog, which can still
     * lead to settings; any other type goes straight to the settings popup.
     */
    fun getChooserImageOnClickListener(gameType: GameType?, addressee: Addressee): View.OnClickListener {
        return View.OnClickListener {
            if (gameType == null) {
                PopupUtils.dismissPopupWindow()
                return@OnClickListener
            }
            val mainActivity = activity as? MainActivity
            if (mainActivity != null) {
                if (!gameType.isSupported()) {
                    PopupUtils.showGameRequiresUpdateDialog(mainActivity)
                } else if (isGameSupported(gameType)) {
                    PopupUtils.showPublicGroupExistingGamesDialog(mainActivity, gameType, {
                        // Tables are read when the dialog asks for them, not when the listener is
                        // built.
                        gamesAdapter?.getTables() ?: ArrayList<PublicGroupTable>()
                    }, { gameTable ->
                        onGameTableTapped(gameTable)
                    }, {
                        PopupUtils.showSettingsPopup(mainActivity, gameType, addressee)
                    })
                } else {
                    PopupUtils.showSettingsPopup(mainActivity, gameType, addressee)
                }
            }
        }
    }

    private fun setFavoriteButton(rootView: ViewGroup) {
        favoriteButton = rootView.findViewById(R.id.button_favorite)

        // The button stays hidden until the favorite check reports back, then shows the matching
        // state.
        FavoritesManager.instance.checkFavorite(currentAddressee()) { isFavorite ->
            favoriteButton?.visibility = View.VISIBLE

            if (isFavorite) {
                onGroupBecomeFavorite()
            } else {
                onGroupBecomeNotFavorite()
            }
        }

    }

    private fun onGroupBecomeFavorite() {
        if (!isFragmentActive) return

        favoriteButton?.clearColorFilter()
        favoriteButton?.setImageResource(R.drawable.ic_favorite_on)
        favoriteButton?.setOnClickListener {
            // The listener is removed on the first tap so repeated taps cannot send duplicate
            // requests; the success callback installs the opposite handler.
            favoriteButton?.setOnClickListener(null)
            FavoritesManager.instance.removeFavorite(currentAddressee()) {
                showToastResId(R.string.favorite_removed)
                onGroupBecomeNotFavorite()
            }
        }
    }

    private fun onGroupBecomeNotFavorite() {
        if (!isFragmentActive) return

        favoriteButton?.setColorFilter(MainActivity.Palette.instance.actionButtonColor)
        favoriteButton?.setImageResource(R.drawable.ic_favorite_off)
        favoriteButton?.setOnClickListener {
            // Same one-tap guard as in onGroupBecomeFavorite, with add and remove swapped.
            favoriteButton?.setOnClickListener(null)
            FavoritesManager.instance.addFavorite(currentAddressee()) {
                showToastResId(R.string.favorite_added)
                onGroupBecomeFavorite()
            }
        }
    }

    // Updates the online tab title, throttled while the group is large
    private fun scrollTo(offset: Int) {
        val currentTimeMillis = System.currentTimeMillis()
        val elapsed = currentTimeMillis - lastScrollTime
        // Example: 40 members always update the title; 120 members update it only if more than 500
        // ms have passed since the last update.
        if (offset < 60 || elapsed > 500) {
            val pagerAdapter = viewPager?.adapter as TabPagerAdapter?
            if (pagerAdapter != null) {
                pagerAdapter.updateOnlineTitle(offset)
                // The time is recorded only when the title was actually written.
                lastScrollTime = currentTimeMillis
            }
        }
    }

    private fun isGameSupported(gt: GameType): Boolean {
        // False when the games list has not been created.
        return gamesAdapter?.hasGameType(gt) ?: false
    }

    private fun isJoinableTable(t: PublicGroupTable): Boolean {
        // A table is joinable when it is unlocked and has a positive player limit.
        return !t.isLocked && t.maxPlayers > 0
    }

    // endregion

    companion object
}
