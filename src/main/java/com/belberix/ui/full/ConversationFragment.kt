/*
 * Shows a chat screen for one addressee, an individual or a group, whose key comes from the
 * fragment arguments or the saved state. Once an addressee is known, onCreateView registers a
 * connection and then sets up the message list, banner, header, menu buttons and chat box.
 * Messages reach the adapter in two ways: pages from App.loadMessages are prepended, starting with
 * the newest and then older ones as the user nears the top, and live messages are appended through
 * onMessageAdded. The autoScroll flag, driven by scroll state, decides whether incoming messages
 * pull the list to the bottom. Game sessions with the addressee are sorted into ordered status
 * buckets by buildSessionMap and laid out two per row by setGameChooserImages. onDestroyView drops
 * view references and observers, while the Realm opened at construction lives until onDestroy.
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.plato.android.R
import com.belberix.App
import com.belberix.ReportUserPoster
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.enemies.BlockedUserUtils
import com.belberix.event.EventObservable
import com.belberix.friends.FriendUtils
import com.belberix.game.type.GameTypeManager
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.ui.adapter.ConversationAdapter
import com.belberix.ui.customview.MoPubBannerContainer
import com.belberix.ui.customview.TypingDotsView
import com.belberix.ui.customview.chooser.MultipleChooser
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util
import java.io.Serializable
import plato.lib.common.UUID
import unnamed.AcceptanceMessage
import unnamed.ExceptionUtils
import unnamed.FavoritesManager
import unnamed.GameChooserView
import unnamed.GameMessage
import unnamed.GameType
import unnamed.ListMenuPopup
import unnamed.LogDispatcher
import unnamed.PSessionInvitationMessage
import unnamed.PSessionsUpdateDeliverable
import io.realm.Realm
import unnamed.Sku
import unnamed.ChatTextMessage

/**
 * Implements ConversationAdapter.Listener, so taps on list rows (game, rematch, retry, long-click,
 * invitation answers) come back to this fragment.
 */
class ConversationFragment : BaseConversationFragment(), ConversationAdapter.Listener {

    /**
     * RecyclerView will auto scroll to bottom on new messages while it`s true
     */
    private var autoScroll: Boolean = true
    /**
     * Built once at construction: PSESSIONS_UPDATE first, then every event the base class
     * subscribes to, so onEvent also receives session updates.
     */
    private val eventTypes: List<EventObservable.Event> = arrayListOf<EventObservable.Event>()
            .also {
                it.add(EventObservable.Event.PSESSIONS_UPDATE)
                it.addAll(super.subscribedEvents)
            }

    /**
     * Returns the cached list instead of building a new one on each read.
     */
    override val subscribedEvents: List<EventObservable.Event>
        get() {
        return eventTypes
    }

    /**
     * Back is consumed only when an open popup was dismissed. Otherwise the keyboard is hidden,
     * the connection to the addressee is removed and the conversation is marked read. Returning
     * false then lets the normal back handling go ahead.
     */
    override fun hasCustomBack(): Boolean {
        return if (PopupUtils.instance.dismissPopupWindow()) {
            true
        } else {
            Util.hideKeyboardForFragment(this)
            addressee?.let {
                App.removeConnection(it)
                App.markConversationRead(it)
            }
            false
        }
    }

    /**
     * Pushes the current user's profile into the adapter again; nothing happens without a main
     * activity or an adapter.
     */
    override fun refreshContent() {
        withMainActivity {
            adapter?.run {
                setIndividualUpdate(App.me)
            }
        }
    }

    private var adapter: ConversationAdapter? = null

    /**
     * @return Addressee instance
     */
    var addressee: Addressee? = null
        /**
         * Only restoreAddressee and onProfilesUpdated assign this, so outside code can read it but
         * not replace it.
         */
        private set

    /**
     * True while messages are being loaded by [App.loadMessages]
     */
    private var loading: Boolean = false

    private var recyclerView: RecyclerView? = null

    /**
     * Button for chooser GameType
     */
    private var gamesButton: ImageView? = null
    private var sendButton: ImageButton? = null
    /**
     * Set in onAttach and cleared in onDetach, so every call site goes through a null check.
     */
    internal var callback: FragmentCallback? = null
    private var backButton: ImageButton? = null
    internal var favoriteButton: ImageButton? = null
    /**
     * Holds the exact lambda given to observeFavorite, so the same instance can be passed to
     * stopObserving in onDestroyView.
     */
    private var favoriteObserver: ((Boolean) -> Unit)? = null
    private var onlineStatusView: View? = null
    private var typingDotsView: TypingDotsView? = null
    private var addresseeNameView: TextView? = null
    private var bannerContainer: MoPubBannerContainer? = null
    private var chatBox: EditText? = null
    private var chatBoxContainer: ConstraintLayout? = null

    /**
     * Opened when the fragment object is constructed, closed in onDestroy and handed out by
     * getRealm. It therefore outlives each view created in between.
     */
    private val realm: Realm = RealmData.openRealm()
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement FragmentCallback makes attaching fail with a
        // ClassCastException naming that context.
        callback = context as? FragmentCallback
                ?: throw ClassCastException(context.toString() + " must implement FragmentCallback")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container itself.
        val whole = inflater.inflate(R.layout.plato_fragment_conversation, container, false) as ViewGroup

        // Arguments set by newInstance take priority. The saved state is read only if the
        // arguments yield no addressee, for example when the key is missing.
        arguments?.let { restoreAddressee(it) }

        if (addressee == null && savedInstanceState != null) {
            restoreAddressee(savedInstanceState)
        }

        // Without an addressee, none of the setup runs and goBack is called. The bare inflated
        // view is still returned, so onDestroyView must tolerate every view field being null.
        if (addressee != null) {
            App.addConnection(addressee!!)
            setupRecycler(whole)
            setupMoPub(whole)
            bindHeader(whole)
            setButtons(whole)
            setupChatBox(whole)
        } else {
            goBack()
        }

        return whole
    }

    override fun getMainActivity(): MainActivity {
        // Unchecked cast: it throws if the fragment has no activity or the host is not a
        // MainActivity.
        return activity as MainActivity
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed here rather than in onDestroyView, because the Realm belongs to the fragment
        // instance and not to one of its views.
        realm.close()
    }

    override fun onDestroyView() {
        // Each listener is cleared and each view field nulled, so the fragment no longer holds
        // views from the destroyed hierarchy.
        gamesButton?.setOnClickListener(null)
        gamesButton = null

        sendButton?.setOnClickListener(null)
        sendButton = null

        backButton?.setOnClickListener(null)

        removeChatBoxTextChangedListener(chatBox)
        chatBox = null
        chatBoxContainer = null
        favoriteButton = null
        // Observation must stop before the field is nulled; otherwise the lambda reference needed
        // by stopObserving is lost.
        favoriteObserver?.let { FavoritesManager.instance.stopObserving(it) }
        favoriteObserver = null

        // The adapter is detached from the RecyclerView before both references are dropped.
        recyclerView?.adapter = null
        adapter = null
        recyclerView = null

        addresseeNameView = null
        onlineStatusView = null
        typingDotsView = null
        // Banner ads are released before the container reference is dropped.
        bannerContainer?.releaseAds()
        bannerContainer = null

        // The base class is called only after this fragment's own references are cleared.
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()

        callback = null
    }

    override fun onResume() {
        super.onResume()

        // Re-applies the current addressee through the base class each time the fragment comes
        // back to the foreground.
        addressee?.let { resetAddressee(it) }
    }

    private fun bindHeader(whole: View) {
        onlineStatusView = whole.findViewById(R.id.plato_online_status)
        typingDotsView = whole.findViewById(R.id.typing_dots_view)
        addresseeNameView = whole.findViewById(R.id.plato_addressee)
        addresseeNameView?.typeface = MainActivity.Fonts.instance.semiboldFont
        // The display name is resolved through Util, which receives the addressee and the context.
        addresseeNameView?.text = Util.getAddresseeName(addressee, context)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the addressee key is saved, under the same "addressee_key" that newInstance uses,
        // so restoreAddressee can read either bundle.
        addressee?.let { outState.putSerializable("addressee_key", it.key) }
    }

    private fun addFriend() {
        // An addressee with a null or empty name goes straight to the failure path with a fixed
        // description. For a valid name, the success callback does nothing and failure shows an
        // error toast.
        val addresseeName = addressee?.name ?: ""
        if (addresseeName.isNotEmpty()) {
            NetworkUtils.instance.updateProfileId(addresseeName,
                    {},
                    { message -> onAddingFriendFailed(message) })
        } else {
            onAddingFriendFailed("Conversation with invalid addressee")
        }
    }

    /**
     * Builds the message from two strings joined by ". " and shows it as a toast. The warning is
     * logged only when a main activity is available, so nothing is logged while detached.
     */
    private fun onAddingFriendFailed(description: String?) {
        withMainActivity {
            val stringBuilder = StringBuilder()
                    .append(getString(R.string.plato_friend_request_error))
                    .append(". ")
                    .append(getString(R.string.plato_error_try_again))
            showToast(stringBuilder.toString())
            LogDispatcher.logWarning("Friend invitation request failed. $description", "error")
        }
    }

    /**
     * Passes the addressee to blockAddressee and reports both outcomes with isEnabled = true.
     * Nothing is sent when there is no addressee.
     */
    private fun enableNotifications() {
        addressee?.let {
            NetworkUtils.instance.blockAddressee(it,
                    { onSuppressNotificationsSuccess(true) },
                    { description -> onSuppressNotificationsFailed(true, description) })
        }
    }

    /**
     * isEnabled only chooses which of the two error strings is shown; the warning log records it
     * together with the description.
     */
    internal fun onSuppressNotificationsFailed(isEnabled: Boolean, description: String?) {
        withMainActivity {
            showToastResId(if (isEnabled) R.string.plato_enable_notifications_error else R.string.plato_disable_notifications_error)
            LogDispatcher.logWarning("Failed to suppress notifications. Trying to enable: $isEnabled, error description: $description", "error")
        }
    }

    /**
     * The success string is formatted with the addressee's safeName; no toast appears without an
     * addressee.
     */
    internal fun onSuppressNotificationsSuccess(isEnabled: Boolean) {
        withMainActivity {
            val res = if (isEnabled) R.string.plato_enable_notifications_success else R.string.plato_disable_notifications_success
            addressee?.run {
                showToastResId(res, safeName)
            }
        }
    }

    /**
     * When the addressee is in favoriteAddressees, the item reads "enable" and tapping calls
     * enableNotifications. Otherwise it reads "disable" and tapping opens a confirmation popup.
     * The check runs again at tap time, so the action follows the favorites state at that moment,
     * not when the menu was built.
     */
    private fun getNotificationsMenuItem(): ListMenuPopup.ListMenuItem {
        val titleRes = when {
            App.favoriteAddressees.contains(addressee) -> R.string.plato_enable_notifications
            else -> R.string.plato_disable_notifications
        }
        return ListMenuPopup.ListMenuItem(titleRes, {
            if (App.favoriteAddressees.contains(addressee)) {
                enableNotifications()
            } else {
                showDisableNotificationsPopup()
            }
        })
    }

    /**
     * Groups this addressee's sessions by game type, keeping only those whose message passes
     * isChooserMessage. Each known game type is then placed into one status bucket, judged from
     * the first session in its group. The buckets are merged in a fixed order: your turn, playing,
     * invited by them, invitation sent, inactive.
     */
    private fun buildSessionMap(): LinkedHashMap<GameType, ChooserData> {
        val invitedString = getString(R.string.plato_invitation_sent)
        val sessionMap = LinkedHashMap<GameType, java.util.ArrayList<App.PSession>>()
        // The grouping is keyed by addressee; the lookup is null when there are no sessions with
        // this conversation.
        val allSessions = Util.groupSessionsByAddressee()[addressee]

        var hasSessions = false
        if (allSessions != null && !allSessions.isEmpty()) {
            for (pSession in allSessions) {
                // A session without a message is skipped and cannot place its game type in any
                // active bucket.
                val message = pSession.message ?: continue
                if (Factory.isChooserMessage(message)) {
                    val sessionWrappers = sessionMap[pSession.type]
                    if (sessionWrappers != null) {
                        sessionWrappers.add(pSession)
                    } else {
                        val singleList = java.util.ArrayList<App.PSession>()
                        singleList.add(pSession)
                        sessionMap[pSession.type] = singleList
                    }
                }
            }
            // Set whenever the list is non-empty, even if the filter kept nothing. In that case
            // each sessionMap lookup is null, and every type falls into the inactive branch.
            hasSessions = true
        }
        val yourTurnString = getString(R.string.plato_your_turn)
        val fightingString = getString(R.string.plato_playing)
        val invitedFromString = getString(R.string.plato_invited)
        val resultMapInvited = LinkedHashMap<GameType, ChooserData>()
        val resultMapInactive = LinkedHashMap<GameType, ChooserData>()
        val resultMapYourTurn = LinkedHashMap<GameType, ChooserData>()
        val resultMapFight = LinkedHashMap<GameType, ChooserData>()
        val resultMapInvitedFrom = LinkedHashMap<GameType, ChooserData>()

        // Iterating every known game type lets types without sessions still appear, as inactive
        // entries with an empty ChooserData.
        for (gameType in GameTypeManager.instance.gameTypes) {
            val sessionWrappers = sessionMap[gameType]
            if (hasSessions && sessionWrappers != null) {
                // Each list in sessionMap is created holding one session, so first() cannot hit an
                // empty list.
                val pSession = sessionWrappers.first()
                val message = pSession.message
                if (message != null) {
                    // For an invitation, a TO_ME status means it was received, which selects the
                    // "invited" text instead of "invitation sent".
                    val isTheirTurn = message.status == Message.Status.TO_ME
                    val isFinished = Util.hasFinished(pSession)
                    val isInvitation = message.type === Message.Type.PSESSION_INVITATION
                    val isAnswer = message.type === Message.Type.PSESSION_INVITATION_RESPONSE
                    val isGameSession = message.type === Message.Type.MOVE ||
                            message.type === Message.Type.MATCH_MADE
                    when {
                        // A finished session takes precedence over every message type, so its game
                        // shows as inactive.
                        isFinished -> resultMapInactive[gameType] = ChooserData()

                        isInvitation -> {
                            when {
                                // The cast is backed by the type check above: isInvitation means
                                // the type is PSESSION_INVITATION.
                                isTheirTurn -> resultMapInvitedFrom[gameType] =
                                        ChooserData(invitedFromString, message.sessionId, message as PSessionInvitationMessage, sessionWrappers)
                                else -> resultMapInvited[gameType] = ChooserData(invitedString, message.sessionId, sessionWrappers)
                            }
                        }

                        isAnswer -> {
                            // An accepted answer counts as an ongoing game; a declined one makes
                            // the game type inactive.
                            when ((message as AcceptanceMessage).isAccepted) {
                                true -> resultMapFight[gameType] = ChooserData(fightingString, message.sessionId, sessionWrappers)
                                else -> resultMapInactive[gameType] = ChooserData()
                            }
                        }

                        isGameSession -> {
                            // For moves and made matches, Util.isMyTurn decides between "your
                            // turn" and "playing".
                            val turn = Util.isMyTurn(pSession)
                            when (turn) {
                                true -> resultMapYourTurn[gameType] = ChooserData(yourTurnString, message.sessionId, sessionWrappers)
                                else -> resultMapFight[gameType] = ChooserData(fightingString, message.sessionId, sessionWrappers)
                            }
                        }

                        else -> resultMapInactive[gameType] = ChooserData()
                    }
                }
            } else {
                resultMapInactive[gameType] = ChooserData()
            }
        }

        // LinkedHashMap keeps insertion order, and each game type sits in exactly one bucket, so
        // appending the buckets sorts types by status. Example: if types are listed as B
        // (inactive), C (playing), A (your turn), the result is A, C, B.
        resultMapYourTurn.putAll(resultMapFight)
        resultMapYourTurn.putAll(resultMapInvitedFrom)
        resultMapYourTurn.putAll(resultMapInvited)
        resultMapYourTurn.putAll(resultMapInactive)

        return resultMapYourTurn
    }

    /**
     * Holds the label, session id and sessions for one chooser tile. The no-argument form marks an
     * inactive game: empty status, no id and null sessions, which the click listener treats as
     * "start a new game".
     */
    class ChooserData {
        val status: String
        val sessionId: UUID?
        val sessions: java.util.ArrayList<App.PSession>?

        constructor() {
            this.status = ""
            this.sessionId = null
            this.sessions = null
        }

        constructor(status: String, guid: UUID?, sessions: java.util.ArrayList<App.PSession>?) {
            this.status = status
            this.sessionId = guid
            this.sessions = sessions
        }

        constructor(status: String, guid: UUID?, message: PSessionInvitationMessage, sessions: java.util.ArrayList<App.PSession>?) {
            this.status = status
            this.sessionId = guid
            this.sessions = sessions
        }
    }

    /**
     * Returns only the plain text chat messages in the adapter, or an empty list once the adapter
     * is gone.
     */
    fun getMessages(): List<ChatTextMessage> {
        return adapter?.getMessages()?.filterIsInstance<ChatTextMessage>() ?: listOf()
    }

    /**
     * Trims every character at or below a space, which covers spaces and control characters, and
     * sends only non-empty text. The activity log uses the friend-chat name for an Individual and
     * the group-chat name for any other addressee. The box is cleared either way, so
     * whitespace-only input is thrown away.
     */
    private fun sendMessage2() {
        val editText = chatBox?.text?.toString() ?: ""
        val trimmed = editText.trim { it <= ' ' }
        if (trimmed.isNotEmpty()) {
            MessageManager.instance.sendTextMessage(trimmed, addressee)
            val logActivity = if (addressee is Individual) {
                UserActivityLogger.UserActivityName.chatWithFriend
            } else {
                UserActivityLogger.UserActivityName.chatInGroup
            }
            UserActivityLogger.logActivity(logActivity)
        }
        chatBox?.setText("")
    }

    internal fun onFriendBecomeFavorite() {
        // Applies the favorite look through an action that runs only while a main activity is
        // available.
        withMainActivity(BecomeFavoriteAction(this))
    }

    internal fun onFriendBecomeNotFavorite() {
        withMainActivity(BecomeNotFavoriteAction(this))
    }

    /**
     * Scrolls to the last item index; an empty list is left untouched because size - 1 would be
     * -1.
     */
    private fun scrollToBottom() {
        val size = (adapter?.itemCount ?: 0)

        if (size != 0) {
            recyclerView?.let {
                it.scrollToPosition(size - 1)
            }
        }
    }

    private fun showDisableNotificationsPopup() {
        // The disable-notifications popup is shown only when there is an addressee to pass to it.
        addressee?.let { addressee ->
            withMainActivity(DisableNotificationsAction(this, addressee))
        }
    }

    /**
     * Parses the stored key through App.parseAddressee; a bundle without the key leaves the
     * current addressee unchanged.
     */
    private fun restoreAddressee(bundle: Bundle) {
        val addresseeStr = bundle.getSerializable("addressee_key")
        if (addresseeStr != null) {
            addressee = App.parseAddressee(addresseeStr)
        }
    }

    /**
     * Check is message from Friend, which we are work with
     *
     * @param message incoming message
     *
     * @return true if message is from Friend
     */
    fun isFromAddressee(message: Message): Boolean {
        // Compares by equality with the message's addressee; it is always false before an
        // addressee is set.
        return addressee != null && message.addressee == addressee
    }

    private fun setupRecycler(whole: View) {
        // The adapter starts with the unread count of the active conversation, or 0 when there is
        // none.
        adapter = ConversationAdapter(App.activeConversations[addressee]?.unreadCount ?: 0, true, this)

        recyclerView = whole.findViewById(R.id.conversation_recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.adapter = adapter

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The loading flag stops further requests until addMessages clears it, so
                // scrolling fires at most one page request at a time.
                if (!loading) {
                    recyclerView.layoutManager?.let {
                        val layoutManager = it as LinearLayoutManager
                        val firstVisible = layoutManager.findFirstVisibleItemPosition()
                        // Load older history when the list is scrolled close to its top
                        if (firstVisible < 32) {
                            adapter?.let {
                                App.loadMessages(object : App.MessageCallback {
                                    override fun onMessagesLoaded(messages: ArrayList<Message>) {
                                        addMessages(messages)
                                    }
                                }, this@ConversationFragment.addressee, it.getOldestTime(), false)
                                loading = true
                            }
                        }
                    }
                }
            }

            // Dragging turns auto-scroll off. Reaching idle at the very bottom turns it back on,
            // and the settling state changes nothing.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        if (isAtBottom()) {
                            autoScroll = true
                        }
                    }

                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        autoScroll = false
                    }
                }
            }
        })

        // When the view's bottom edge moves up, for instance because the visible area shrank, the
        // list is scrolled to the end after the current layout pass.
        recyclerView?.addOnLayoutChangeListener { v, _, _, _, bottom, _, _, _, oldBottom ->
            when {
                bottom < oldBottom -> v.post { scrollToBottom() }
            }
        }
        // Long.MAX_VALUE as the time bound asks for the newest page. The loading flag then holds
        // off scroll-triggered paging until that page arrives.
        App.loadMessages(object : App.MessageCallback {
            override fun onMessagesLoaded(messages: ArrayList<Message>) {
                addMessages(messages)
            }
        }, addressee, Long.MAX_VALUE, false)
        loading = true
    }

    /**
     * True when the last visible position is the last index. With an empty adapter both are -1,
     * because LinearLayoutManager reports NO_POSITION, so an empty list counts as at the bottom;
     * missing views give false.
     */
    private fun isAtBottom(): Boolean {
        recyclerView?.let { recyclerView ->
            adapter?.let { adapter ->
                (recyclerView.layoutManager as? LinearLayoutManager)?.let {
                    val lastVisible = it.findLastVisibleItemPosition()
                    return lastVisible == adapter.itemCount - 1
                }
            }
        }
        return false
    }

    private fun setupChatBox(whole: View) {
        chatBoxContainer = whole.findViewById(R.id.plato_container_conversation_chat_box)
        chatBox = whole.findViewById(R.id.plato_conversation_chat_box)
        // Tapping the box shows the keyboard and dismisses any open popup, such as the chooser.
        chatBox?.setOnClickListener {
            Util.showKeyboard(chatBox)
            PopupUtils.instance.dismissPopupWindow()
        }
        chatBox?.requestFocus()
        sendButton = whole.findViewById(R.id.plato_button_send)
        if (chatBox != null && sendButton != null) {
            // The text-change listener is installed only when both the box and the send button
            // exist.
            setChatBoxTextChangedListener(chatBox as EditText, sendButton!!, addressee)
        }
        sendButton?.setOnClickListener {
            sendMessage2()
        }
        gamesButton = whole.findViewById(R.id.plato_button_games)
        val catalogButton: ImageView = whole.findViewById(R.id.plato_button_catalog)

        gamesButton?.setOnClickListener {
            showMultipleChooser(MultipleChooser.Page.GAMES)
        }
        catalogButton.setOnClickListener {
            showMultipleChooser(MultipleChooser.Page.SHOP)
        }
        // The official account's conversation has no input area at all. The bot's conversation
        // keeps text input but hides the game and catalog buttons and resets the start padding.
        if (App.platoOfficial == addressee) {
            chatBoxContainer?.visibility = View.GONE
        }
        if (App.platoBot == addressee) {
            gamesButton?.visibility = View.GONE
            catalogButton.visibility = View.GONE
            if (chatBox != null) {
                val chatboxPadding = resources.getDimensionPixelSize(R.dimen.element_padding_default)
                // Only the start padding changes; the top, end and bottom values are kept as they
                // were.
                chatBox?.setPaddingRelative(chatboxPadding, chatBox?.paddingTop ?: 0, chatBox?.paddingEnd ?: 0,
                        chatBox?.paddingBottom ?: 0)
            }
        }
    }

    private fun setButtons(whole: ViewGroup) {
        backButton = whole.findViewById(R.id.plato_button_back)
        backButton?.setOnClickListener {
            // The back button goes through the activity's back handling instead of popping the
            // fragment directly.
            withMainActivity { activity -> activity.handleBackPress() }
        }
        val menuButton: ImageButton = whole.findViewById(R.id.plato_button_hamburger)
        favoriteButton = whole.findViewById(R.id.button_favorite)

        // INVISIBLE rather than GONE, so the header keeps its layout while the menu is unusable
        // for the bot and official account.
        if (App.platoBot == addressee || App.platoOfficial == addressee) {
            menuButton.visibility = View.INVISIBLE
        } else {
            menuButton.setColorFilter(MainActivity.Palette.instance.actionButtonColor)
            menuButton.setOnClickListener {
                PopupUtils.instance.dismissPopupWindow()
                Util.hideKeyboardForFragment(this)
                val addr = addressee
                // The menu is picked by addressee type; any other type hides the button and
                // reports an error.
                when (addr) {
                    is Group -> setGroupMenu(menuButton)

                    is Individual -> setIndividualMenu(menuButton)

                    else -> {
                        menuButton.visibility = View.INVISIBLE
                        ExceptionUtils.reportError("Invalid conversation. Menu will be hided")
                    }
                }
            }
            // Only individuals are observed. Each callback shows the favorite button and applies
            // the matching favorite or not-favorite action, and the observer is kept for
            // stopObserving.
            addressee?.takeIf { it is Individual }?.let {
                FavoritesManager.instance.observeFavorite(it as Individual, { isFavorite: Boolean ->
                    favoriteButton?.visibility = View.VISIBLE
                    when {
                        isFavorite -> {
                            onFriendBecomeFavorite()
                        }
                        else -> {
                            onFriendBecomeNotFavorite()
                        }
                    }
                }.also { observer -> favoriteObserver = observer })
            }
        }
    }

    fun onOnlineStatusChanged(status: NetworkUtils.Status, individual: Individual) {
        // Updates that concern anyone other than the current addressee are ignored. Any status
        // except ONLINE hides the indicator but keeps its space.
        this.addressee?.takeIf { individual == it }?.let {
            onlineStatusView?.visibility = when (status) {
                NetworkUtils.Status.ONLINE -> View.VISIBLE
                else -> View.INVISIBLE
            }
        }
    }

    /**
     * Typing is shown by fading the online indicator to alpha 0 and showing the dots, so the
     * layout does not shift.
     */
    fun onIsTypingChanged(individual: Individual, isTyping: Boolean) {
        withMainActivity {
            addressee?.takeIf { individual == it }?.let {
                when (isTyping) {
                    false -> {
                        onlineStatusView?.alpha = 1f
                        typingDotsView?.hideDots()
                    }
                    else -> {
                        onlineStatusView?.alpha = 0f
                        typingDotsView?.showDots()
                    }
                }
            }
        }
    }

    private fun setupMoPub(whole: ViewGroup) {
        bannerContainer = whole.findViewById(R.id.conversation_mo_pub_container)
        // The upsell button is attached only when an activity is available; the banner then loads
        // under its own allow check.
        activity?.let { bannerContainer?.withUpSellButton(it) }
        bannerContainer?.loadBannerIfAllowed(R.string.mopub_banner_unit_private_chat)
    }

    /**
     * Group menu entries, in order: notifications, report (through the host callback) and leave
     * group. The popup is shown only while a context exists.
     */
    private fun setGroupMenu(inflatedMenuButton: ImageButton) {
        val addr = addressee
        if (addr is Group) {
            val items = arrayListOf<ListMenuPopup.ListMenuItem>()
            items.add(getNotificationsMenuItem())

            items.add(ListMenuPopup.ListMenuItem(R.string.plato_report_title, {
                callback?.reportMember(addr)
            }))
            items.add(ListMenuPopup.ListMenuItem(R.string.plato_leave_group, {
                PopupUtils.instance.setLeaveGroup(activity, addr, true)
            }))

            context?.let {
                ListMenuPopup(it, inflatedMenuButton).showItems(items)
            }
        } else {
            ExceptionUtils.reportError("Attempt to show group-based menu for not group addressee")
        }
    }

    private fun setIndividualMenu(inflatedMenuButton: ImageButton) {
        val addr = addressee
        if (addr is Individual) {
            val isFriend = FriendUtils.instance.isFriend(addr)
            // A short-lived Realm, separate from the fragment's own, is opened just for the block
            // check and closed at once.
            val realm = RealmData.openRealm()
            val isBlocked = BlockedUserUtils.isBlocked(realm, addr.safeName)
            realm.close()
            val items = arrayListOf<ListMenuPopup.ListMenuItem>()
            // Order: full profile, add friend (only for non-friends), notifications, report (only
            // if the user is not blocked).
            items.add(ListMenuPopup.ListMenuItem(R.string.profile_card_full_profile, {
                showFullProfile(addr)
            }))

            if (!isFriend) {
                items.add(ListMenuPopup.ListMenuItem(R.string.plato_add_as_friend, {
                    addFriend()
                }))
            }
            items.add(getNotificationsMenuItem())
            if (!isBlocked) {
                items.add(ListMenuPopup.ListMenuItem(R.string.plato_report_title, {
                    showReportDialog()
                }))
            }
            context?.let {
                ListMenuPopup(it, inflatedMenuButton).showItems(items)
            }
        } else {
            ExceptionUtils.reportError("Attempt to show individual-based menu for not individual addressee")
        }
    }

    /**
     * The report source is ONE_TO_ONE_CHAT for friends and MATCH_MADE_GAMES otherwise. The report
     * carries the text messages, the adapter's session ids (empty without an adapter) and the
     * reported name. A non-individual addressee only produces an error report.
     */
    private fun showReportDialog() {
        val individual = addressee as? Individual
        individual?.let { addressee ->
            val list = getMessages()
            val params = ReportUserPoster.Params().apply {
                from = if (FriendUtils.instance.isFriend(addressee))
                    ReportUserPoster.From.ONE_TO_ONE_CHAT
                else
                    ReportUserPoster.From.MATCH_MADE_GAMES
                setMessages(list)
                sessionIds = adapter?.psessionIds ?: listOf()
                reportedName = addressee.safeName
            }
            withMainActivity(ShowReportDialog(addressee, params))
        } ?: ExceptionUtils.reportError("Attempt to show individual-based menu for not individual addressee")
    }

    /**
     * Lays out the buildSessionMap entries two per GameChooserView row, in the map's order, with
     * any odd last entry alone on the left. Example: 5 entries give rows (1,2), (3,4), (5).
     */
    internal fun setGameChooserImages(view: LinearLayout) {
        withMainActivity { activity ->
            view.removeAllViews()
            val iterator = buildSessionMap().entries.iterator()
            var chooserData: MutableMap.MutableEntry<GameType, ChooserData>? = null
            var i = 0
            while (iterator.hasNext()) {
                val element = iterator.next()
                // i alternates 0, 1: at 0 the entry is held, at 1 it becomes the right half of a
                // row with the held entry on the left, and both are reset.
                if (i != 1) {
                    chooserData = element
                    (i++)
                } else {
                    chooserData?.let {
                        val chooserView = GameChooserView(activity)
                        chooserView.setLeftChooserImage(it.key)
                        chooserView.setLeftText(it.key.localeData.title, it.value.status)
                        chooserView.setLeftChooserOnClickListener(getChooserImageOnClickListener(it.key, it.value))
                        chooserView.setRightChooserImage(element.key)
                        chooserView.setRightText(element.key.localeData.title, element.value.status)
                        chooserView.setRightChooserOnClickListener(getChooserImageOnClickListener(element.key, element.value))
                        view.addView(chooserView)
                    }
                    chooserData = null
                    i = 0
                }
            }
            if (chooserData != null) {
                val chooserView = GameChooserView(activity)
                chooserView.setLeftChooserImage(chooserData.key)
                chooserView.setLeftText(chooserData.key.localeData.title, chooserData.value.status)
                chooserView.setLeftChooserOnClickListener(getChooserImageOnClickListener(chooserData.key, chooserData.value))
                view.addView(chooserView)
            }
        }
    }

    /**
     * No sessions, or an empty list, starts a new game with the addressee, which must be non-null
     * here; otherwise the existing games are listed. Both paths then select the games page and
     * close the popup.
     */
    private fun getChooserImageOnClickListener(gameType: GameType, data: ChooserData): View.OnClickListener {
        return View.OnClickListener {
            val sessions = data.sessions
            if (sessions == null || sessions.isEmpty()) {
                withMainActivity { activity -> activity.startNewGame(gameType, addressee!!) }
            } else {
                showExistingGamesDialog(sessions)
            }
            MultipleChooser.selectPage(MultipleChooser.Page.GAMES)
            PopupUtils.instance.dismissPopupWindow()
        }
    }

    /**
     * A missing message is only logged, and nothing opens. A received invitation is first answered
     * with sendInvite(message, true), then the host opens the conversation at the message's
     * session.
     */
    internal fun onExistingGameClicked(session: App.PSession) {
        val message = session.message
        if (message == null) {
            LogDispatcher.logWarning("Null message attached to pSession when existingGameClicked", "error")
            return
        }
        val isInvite = message.type === Message.Type.PSESSION_INVITATION
        val isToMe = message.status === Message.Status.TO_ME
        if (isInvite && isToMe) {
            MessageManager.instance.sendInvite(message, true)
        }
        callback?.openConversation(message.addressee, message.sessionId)
    }

    /**
     * Builds the report parameters with ONE_TO_ONE_CHAT and no session ids, whether or not the
     * user is a friend, and opens the public profile with them.
     */
    private fun showFullProfile(addr: Individual) {
        withMainActivity { mainActivity ->
            val messages = getMessages()
            val params = ReportUserPoster.Params().apply {
                from = ReportUserPoster.From.ONE_TO_ONE_CHAT
                setMessages(messages)
                reportedName = addr.safeName
            }
            mainActivity.openPublicProfileDetail(addr, null, null, params, true)
        }
    }

    /**
     * The keyboard and any popup are closed before the gift shop action runs.
     */
    override fun onCatalogItemClick(sku: Sku) {
        Util.hideKeyboardForFragment(this)
        PopupUtils.instance.dismissPopupWindow()
        withMainActivity(GiftShopAction(sku))
    }

    internal fun showExistingGamesDialog(sessionWrappers: ArrayList<App.PSession>?) {
        withMainActivity(ExistingGamesAction(this, sessionWrappers))
    }

    /**
     * When a popup is already open, only its page is switched. Otherwise the chooser opens
     * anchored to the chat box container and the list scrolls down; nothing happens without a
     * container.
     */
    private fun showMultipleChooser(page: MultipleChooser.Page) {
        if (PopupUtils.instance.popupWindow != null) {
            MultipleChooser.selectPage(page)
            return
        }
        chatBoxContainer?.let { container ->
            withMainActivity(MultipleChooserAction(this, page, container))
            scrollToBottom()
        }
    }

    /**
     * Adds new message to Adapter
     *
     * @param message is [Message] instance
     */
    fun onMessageAdded(message: Message) {
        // Profile-update messages never appear in the list. Scrolling happens only when
        // appendMessage reports the message as added.
        if (Message.Type.USER_PROFILE_UPDATE == message.type) return
        if (adapter?.appendMessage(message) == true) {
            // Messages with a TO_ME status scroll the list only while autoScroll is on; any other
            // status always scrolls to the end.
            val isOldMessage = message.status == Message.Status.TO_ME
            if (!isOldMessage || autoScroll) {
                scrollToBottom()
            }
        }
    }

    /**
     * Method for adding loaded messages to the adapter
     *
     * @param messageItems is [ArrayList] of [Message] instances
     */
    private fun addMessages(messageItems: ArrayList<Message>) {
        // The loading flag is cleared first so paging can resume. Only a page placed into an empty
        // adapter, the first load, scrolls to the bottom; older pages do not move the view.
        var scrollPosition = false
        loading = false
        adapter?.let {
            scrollPosition = it.itemCount == 0
            it.prependMessages(messageItems)
        }
        when {
            scrollPosition -> scrollToBottom()
        }
    }

    override fun onGameClick(gameMessage: GameMessage) {
        // The game message is handed to the host, which decides what opening it means.
        callback?.onGameMessageClicked(gameMessage)
    }

    override fun onGameRematch(gameMessage: GameMessage) {
        gameMessage.session?.let {
            // A rematch reuses the message's session and addressee; it is skipped when the message
            // has no session.
            App.reinviteSession(it, gameMessage.addressee)
        }
    }

    override fun onMessageRetry(message: Message) {
        withMainActivity {
            adapter?.run {
                // it is the main activity and this is the adapter; both are passed to the resend
                // popup.
                PopupUtils.instance.showResendPopup(it, message, this)
            }
        }
    }

    /**
     * Method that invoked when Profiles was updated
     *
     * @param addressees is List of [Addressee] instances
     */
    fun onProfilesUpdated(addressees: List<Addressee>) {
        // A matching entry is equal to the current addressee but may carry newer data, so it
        // replaces the stored instance. The header name is then refreshed, and for individuals the
        // adapter is updated.
        withMainActivity {
            addressees.forEach {
                if (it == addressee) {
                    addressee = it
                    addresseeNameView?.text = Util.getAddresseeName(addressee, context)

                    if (it is Individual) {
                        adapter?.setIndividualUpdate(it)
                    }
                }
            }
        }
    }

    override fun onDelayElapsed(localId: Long) {
        // Removes the message whose delay ran out, matched by its local id.
        adapter?.removeMessage(localId)
    }

    /**
     * When PSession updates you must notify adapter about it
     *
     * @param sessionWrappers is List of [App.PSession] instances
     */
    private fun onPSessionsUpdated(sessionWrappers: List<App.PSession>) {
        // Each updated session is refreshed in the adapter. The chooser's games list is then
        // rebuilt through setGameChooserImages.
        sessionWrappers.forEach { it ->
            adapter?.refreshPSession(it)
        }
        MultipleChooser.applyGamesList {
            setGameChooserImages(it)
        }
    }

    fun onMessageStatusChanged(localId: Long, status: Message.Status) {
        // Status changes are matched by local id, so a message can update before it has a server
        // id.
        adapter?.updateStatus(localId, status)
    }

    /**
     * Named Factory, which is why buildSessionMap calls Factory.isChooserMessage.
     */
    companion object Factory {
        val TAG = ConversationFragment::class.java.simpleName
        /**
         * Stores the key under "addressee_key", the same key restoreAddressee and
         * onSaveInstanceState use.
         */
        fun newInstance(addresseeKey: Serializable): ConversationFragment {
            val conversationFragment = ConversationFragment()
            val bundle = Bundle()
            bundle.putSerializable("addressee_key", addresseeKey)
            conversationFragment.arguments = bundle
            return conversationFragment
        }

        /**
         * Finished sessions and STATS_UPDATE never count. An accepted response counts and a
         * declined one does not. Invitations, moves and made matches count, and every other type
         * is rejected.
         */
        private fun isChooserMessage(message: GameMessage): Boolean {
            val type = message.type
            val isFinished = Util.isSessionFinishedMessage(message)

            return if (isFinished || type === Message.Type.STATS_UPDATE) {
                false
            } else if (type === Message.Type.PSESSION_INVITATION_RESPONSE && (message as AcceptanceMessage).isAccepted) {
                true
            } else {
                when {
                    type === Message.Type.PSESSION_INVITATION ||
                            type === Message.Type.MOVE ||
                            type === Message.Type.MATCH_MADE -> true
                    else -> false
                }
            }
        }
    }

    /**
     * Must be implemented by the host activity; onAttach enforces it.
     */
    interface FragmentCallback {
        fun openConversation(addressee: Addressee?, sessionId: UUID?)
        fun reportMember(addressee: Group)
        fun onGameMessageClicked(messageWrapper: GameMessage)
        fun onNavigateBack()
    }

    /**
     * Returns the Realm held for the fragment's lifetime, not a new instance.
     */
    override fun getRealm(): Realm {
        return realm
    }

    override fun onTextLongClick(message: ChatTextMessage, displayedText: String) {
        showTextMessageOptions(message, displayedText)
    }

    override fun onFriendInvitationResponse(message: Message, accepts: Boolean) {
        // The cast requires an Individual addressee. The answer is recorded, then the invitation
        // is deleted and removed from the adapter by local id.
        MessageManager.instance.insertFriendInvitation(message.addressee as Individual, accepts, false)
        message.delete()
        adapter?.removeMessage(message.localId)
    }

    /**
     * Acceptance reports failure by logging and a toast; a decline is sent without any error
     * callback.
     */
    override fun onPrivateGroupInvitationResponse(privateGroup: PrivateGroup, accepted: Boolean) {
        when {
            accepted ->
                GroupManager.instance.acceptGroupInvitation(privateGroup)
                { errorDescription ->
                    LogDispatcher.logWarning("Error accepting groupInvitation from conversation: $errorDescription",
                            "error")
                    showToastResId(R.string.private_group_accept_fail)
                }
            else ->
                GroupManager.instance.declineGroupInvitation(privateGroup.id)
        }
    }

    /**
     * The base class handles the event first. A session update is forwarded only when its payload
     * has the matching type.
     */
    override fun onEvent(eventType: EventObservable.Event, eventPayload: EventObservable.EventPayload?) {
        super.onEvent(eventType, eventPayload)
        if (EventObservable.Event.PSESSIONS_UPDATE == eventType && eventPayload is PSessionsUpdateDeliverable) {
            onPSessionsUpdated(eventPayload.pSessions)
        }
    }

    override fun showProfileCard(clickableView: View, params: ProfileCardDialog.DialogValues) {
        // Only installs a click listener; the profile card appears when the view is tapped, and
        // only while a main activity is available.
        clickableView.setOnClickListener {
            withMainActivity { activity ->
                PopupUtils.instance.showProfileCard(activity, params)
            }
        }
    }
}
