/*
 * Builds one ordered list from mixed home-screen entries (a favorites row, conversation items,
 * pool searches, failed matches, grouped game sessions and hints), places native ad slots among
 * them, and binds each entry to a view holder chosen by its viewType. Entries arrive through the
 * constructor and the update methods: some change an entry in place and notify its own position,
 * while others build a new list and pass it to submitItems. submitItems sorts by sortOrder
 * ascending and then timestamp descending, puts the ad slots back in, and diffs the result against
 * the current list with ItemDiffCallback. Binding the last position calls loadMoreConversations
 * while the companion's shared canLoadMore flag is set, which asks the callback for entries older
 * than the last timestamp. Taps and long presses go out through AdapterCallback.
 */
package com.belberix.ui.adapter

import android.app.Activity
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.LocalData
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.ads.NativeAdsLoader
import com.belberix.conversations.ConversationSessions
import com.belberix.game.type.GameTypeManager
import com.belberix.messages.IANMessage
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity.Fonts
import com.belberix.ui.full.MainActivity.Palette
import com.belberix.ui.recyclerview.nativeAd.NativeAdHolder
import com.belberix.utils.Util
import java.util.Locale
import unnamed.Conversation
import unnamed.ConversationItem
import unnamed.DateFormatter
import unnamed.ExceptionUtils
import unnamed.FavoritesAdapter
import unnamed.FriendInviteResponse
import unnamed.GameMessage
import unnamed.GameType
import unnamed.GroupInvitationMessage
import unnamed.GroupMemberTypeChangeMessage
import unnamed.HtmlMessageContent
import unnamed.MatchFailedMessage
import unnamed.MessageBucket
import unnamed.MessageTarget
import unnamed.MoveMessage
import unnamed.PSessionInvitationMessage
import unnamed.PlayerPictures
import unnamed.PrivateGroupInviteMessage
import unnamed.PrivateGroupTextMessage
import unnamed.ChatTextMessage
import unnamed.AcceptanceMessage

/**
 * The seven constructor lists are merged, sorted and given ad slots once in init; after that the
 * adapter holds only its own items list and the callback.
 */
class ConversationsAdapter(
        favoriteItems: List<MessageTarget>,
        conversationSessions: ConversationSessions,
        pools: List<Conversation>,
        matchFailedMessages: List<MatchFailedMessage>,
        discoverableGames: List<ConversationsAdapter.Companion.DiscoverableGamesItem>,
        hints: List<ConversationsAdapter.Companion.Hint>,
        adapterCallback: ConversationsAdapter.Companion.AdapterCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Kept for the click and pagination events, and because its activity supplies the resources
     * and context for the ad loader.
     */
    private val callback = adapterCallback
    /**
     * The rendered list that every bind method and notify call indexes into. sortItems and
     * submitItems replace it whole; the update methods and removeMatchFailedItem change it in
     * place, so each change must be matched by the right notify call.
     */
    private var items = mutableListOf<ListItem>()

    /**
     * Read once from resources and passed to NativeAdsLoader, which uses it with the list size to
     * work out how many ad slots there are and where they go.
     */
    private val nativeAdFrequency = callback.activity.resources.getInteger(R.integer.native_ad_item_frequency)
    /**
     * When the loader reports that slot idx is ready, the lambda finds the AdItem carrying that
     * slot index and rebinds only that row. If no AdItem has that index (for example, ads were
     * left out), indexOfFirst returns -1 and nothing is notified.
     */
    private val nativeAdsLoader = NativeAdsLoader(callback.activity, R.string.mopub_native_unit_conversations_list, 2, nativeAdFrequency) { idx ->
        val adItemPosition = items.indexOfFirst { it is AdItem && it.position == idx }
        if (adItemPosition != -1) {
            notifyItemChanged(adItemPosition)
        }
    }

    /**
     * The order of adding does not matter because sortItems reorders everything. A FavoritesModule
     * is always added, so the list always contains exactly one favorites row.
     */
    init {
        items.add(FavoritesModule(favoriteItems))
        items.addAll(conversationSessions.values)
        items.addAll(pools)
        items.addAll(matchFailedMessages)
        items.addAll(discoverableGames)
        items.addAll(hints)
        // sortItems returns a new list, so the property must be reassigned; sorting items in place
        // would not take effect.
        items = sortItems(items)
    }

    /**
     * Replaces the favorites inside the existing module without diffing. Only the favorites row is
     * notified, so the rest of the list keeps its order.
     */
    fun updateFavorites(favoriteItems: List<MessageTarget>) {
        items.forEachIndexed { index, item ->
            if (item is FavoritesModule) {
                item.favoriteItems = favoriteItems
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Removes every Hint and adds the new ones. Any AdItem that survives the filter is dropped
     * again and re-placed inside sortItems, so ad slots never double up.
     */
    fun updateHints(hints: List<Hint>) {
        val updatedItems = items.filter { it !is Hint }.toMutableList()
        updatedItems.addAll(hints)
        submitItems(updatedItems)
    }

    /**
     * The entry point for whole-list changes. The diff is computed on the calling thread between
     * the current list and the sorted new one.
     */
    fun submitItems(updatedItems: List<ListItem>) {
        val sortedUpdatedItems = sortItems(updatedItems)
        val diffResult = DiffUtil.calculateDiff(ItemDiffCallback(items, sortedUpdatedItems))
        // items is replaced before dispatchUpdatesTo, because the binds that the dispatch triggers
        // read positions from items and must see the new list.
        items = sortedUpdatedItems
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Each incoming group is compared by id against every PrivateGroup conversation, which costs
     * groups × items steps. A match gets the new group object and a rebind; groups that match
     * nothing are ignored.
     */
    fun updatePrivateGroups(privateGroups: List<PrivateGroup>) {
        privateGroups.forEach { privateGroup ->
            items.forEachIndexed { index, item ->
                if (item is ConversationItem && item.conversation.addressee is PrivateGroup) {
                    if ((item.conversation.addressee as PrivateGroup).id == privateGroup.id) {
                        item.conversation.addressee = privateGroup
                        notifyItemChanged(index)
                    }
                }
            }
        }
    }

    override fun getItemCount() = items.size

    /**
     * Each ListItem carries its own view type, and onCreateViewHolder and onBindViewHolder map
     * that number to a holder class.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    /**
     * The casts here depend on onCreateViewHolder having built the holder class for the same view
     * type. The else branch handles ITEM_VIEW_TYPE_HINT and any other number.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM_VIEW_TYPE_CONVERSATION -> bindConversationHolder(holder as ConversationViewHolder, position)
            ITEM_VIEW_TYPE_FAVORITE -> bindFavoritesHolder(holder as FavoritesViewHolder, position)
            ITEM_VIEW_TYPE_POOL_SEARCHING -> bindSearchHolder(holder as SearchViewHolder, position)
            ITEM_VIEW_TYPE_MATCH_FAILED -> bindMatchFailedHolder(holder as MatchFailedViewHolder, position)
            ITEM_VIEW_TYPE_DISCOVERABLE_GAMES -> bindDiscoverableHolder(holder as DiscoverableGamesViewHolder, position)
            ITEM_VIEW_TYPE_AD -> bindNativeAdHolder(holder as NativeAdHolder, position)
            else -> bindHintHolder(holder as HintViewHolder, position)
        }
        // Fires whenever the last position is bound. With 20 items, binding position 19 calls
        // loadMoreConversations, and it does so again on every rebind of that row until
        // setCanLoadMore(false) clears the shared flag.
        if (canLoadMore && position >= items.size - 1) {
            loadMoreConversations()
        }
    }

    /**
     * Rebinds every ad row so each holder asks the loader for its current ad again; the list
     * itself does not change.
     */
    fun refreshAdItems() {
        items.forEachIndexed { index, item ->
            if (item is AdItem) {
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Does nothing when ads are disabled. Otherwise it inserts AdItem(i) at getAdPosition(i) in
     * ascending order of i, and each insert shifts later entries down by one. The slot count comes
     * from the list size before any insert, and each returned position must lie between 0 and the
     * current size, or add throws.
     */
    private fun insertAdItems(list: MutableList<ListItem>) {
        if (NativeAdsLoader.isAdsDisabled()) return
        (0 until nativeAdsLoader.getAdCount(list.size)).forEach { i ->
            list.add(nativeAdsLoader.getAdPosition(i), AdItem(i))
        }
    }

    /**
     * Drops any existing AdItems first so their old positions cannot affect the order, sorts the
     * rest, then inserts fresh ad slots. Example: FavoritesModule (sortOrder 1) comes before
     * DiscoverableGamesItem (2), which comes before Hint (3).
     */
    private fun sortItems(itemList: List<ListItem>): MutableList<ListItem> {
        val items = itemList.filter { it !is AdItem }.sortedWith(Comparator { a, b ->
            val compare = compareValues(a.sortOrder, b.sortOrder)
            return@Comparator if (compare != 0) {
                compare
            } else {
                // b is compared before a, so ties on sortOrder put the newest first: timestamps
                // 500 and 900 come out as 900, then 500.
                compareValues(b.timestamp, a.timestamp)
            }
        }).toMutableList()

        insertAdItems(items)

        return items
    }

    /**
     * Each view type gets its own layout; the ad holder builds its view from the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_VIEW_TYPE_CONVERSATION -> ConversationViewHolder(inflateView(parent, R.layout.item_home_conversation))
            ITEM_VIEW_TYPE_FAVORITE -> FavoritesViewHolder(inflateView(parent, R.layout.item_home_favorites))
            ITEM_VIEW_TYPE_POOL_SEARCHING -> SearchViewHolder(inflateView(parent, R.layout.item_home_pool_searching))
            ITEM_VIEW_TYPE_MATCH_FAILED -> MatchFailedViewHolder(inflateView(parent, R.layout.item_home_pool_failed))
            ITEM_VIEW_TYPE_DISCOVERABLE_GAMES -> DiscoverableGamesViewHolder(inflateView(parent, R.layout.item_home_discoverable_games))
            ITEM_VIEW_TYPE_AD -> NativeAdHolder(parent)
            else -> HintViewHolder(inflateView(parent, R.layout.item_home_hint))
        }
    }

    /**
     * Keeps the favorites row and the hints and replaces the four kinds built from session data,
     * then diffs the result in through submitItems.
     */
    fun updateSessions(conversationSessions: ConversationSessions, pools: List<Conversation>, messages: List<MatchFailedMessage>, discoverableGames: List<DiscoverableGamesItem>) {
        val updatedItems = items.filter { it !is ConversationItem && it !is Conversation && it !is MatchFailedMessage && it !is DiscoverableGamesItem }.toMutableList()
        updatedItems.addAll(conversationSessions.values)
        updatedItems.addAll(pools)
        updatedItems.addAll(messages)
        updatedItems.addAll(discoverableGames)
        submitItems(updatedItems)
    }

    /**
     * Matches the row by addressee id rather than object equality, replaces the bucket in place
     * and rebinds it; the position does not change even if the new bucket has a newer timestamp.
     */
    fun updateConversation(conversation: MessageBucket) {
        items.forEachIndexed { index, item ->
            if (item is ConversationItem && item.conversation.addressee.id == conversation.addressee.id) {
                item.conversation = conversation
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Conversation rows are matched with == on the addressee, then take the new object and are
     * rebound.
     */
    fun updateAddressee(addressee: Addressee) {
        items.forEachIndexed { index, item ->
            if (item is ConversationItem && item.conversation.addressee == addressee) {
                item.conversation.addressee = addressee
                notifyItemChanged(index)
            }
        }
        // Only the first FavoritesModule is looked at: the return leaves the method after it,
        // whether or not a favorite was updated.
        items.forEachIndexed { index, item ->
            if (item is FavoritesModule) {
                if (item.updateFavoriteAddressee(addressee)) {
                    notifyItemChanged(index)
                }
                return
            }
        }
    }

    /**
     * Takes the timestamp of the last conversation, pool or failed-match entry in list order.
     * Example: if that entry has timestamp 1700, onLoadMoreBefore(1700) is called. With no such
     * entry, or a timestamp of 0 or less, no request is sent.
     */
    fun loadMoreConversations() {
        val targetTimestamp = items.filter { it is ConversationItem || it is Conversation || it is MatchFailedMessage }.lastOrNull()?.timestamp ?: 0L
        if (targetTimestamp > 0) {
            callback.onLoadMoreBefore(targetTimestamp)
        }
    }

    /**
     * Returns false for a PSessionInvitationMessage whose status is TO_ME and for an
     * AcceptanceMessage that is not accepted; every other message may be opened by tapping.
     */
    private fun canOpenMessage(m: GameMessage): Boolean {
        if (m is PSessionInvitationMessage && m.status == Message.Status.TO_ME) {
            return false
        }

        if (m is AcceptanceMessage && !m.isAcceptedValue) {
            return false
        }

        return true
    }

    /**
     * An empty or null subtitle hides the subtitle view after restyling it with the dark gray
     * color. Otherwise the view is shown with the text; any pill style is left to the caller to
     * apply.
     */
    private fun setTitleAndSubtitle(titleText: TextView, subtitleText: TextView, title: String, subtitle: String?) {
        titleText.text = title
        titleText.typeface = Fonts.instance.regularFont
        if (TextUtils.isEmpty(subtitle)) {
            Util.resetTextStyle(subtitleText, Palette.instance.darkGrayColor)
            subtitleText.visibility = View.GONE
        } else {
            subtitleText.typeface = Fonts.instance.regularFont
            subtitleText.visibility = View.VISIBLE
            subtitleText.text = subtitle
        }
    }

    /**
     * A timestamp of 0 or less makes the view INVISIBLE, not GONE, so the row keeps its layout
     * space with no label.
     */
    private fun setTimeText(view: TextView, timestamp: Long) {
        if (timestamp > 0) {
            view.text = DateFormatter.instance.formatDate(timestamp)
            view.typeface = Fonts.instance.regularFont
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.INVISIBLE
        }
    }

    /**
     * Writes the game title followed by the player limit in brackets, for example "Title (4)", and
     * sets the game icon. If GameTypeManager finds no type for the id, both views are left as they
     * were.
     */
    private fun bindPoolText(pool: Conversation, textView: TextView, imageView: SimpleDraweeView) {
        GameTypeManager.getLatestGameType(pool.gameTypeId)?.let { gameType ->
            textView.text = gameType.localeData.title + " (" + pool.playerLimit + ")"
            PlayerPictures.setDicePicture(imageView, gameType)
        }
    }

    /**
     * Fills one game slot (icon, title, subtitle style, optional join button and click) from a
     * session's latest message. buttonsContainer is null for discoverable-game rows, and the safe
     * calls below then skip all button handling.
     */
    private fun bindSession(gameTypeImageView: SimpleDraweeView, gameTitleView: TextView, gameMoveView: TextView, mainLayout: LinearLayout, buttonsContainer: LinearLayout?, session: App.PSession) {
        var sessionTitleTxt: String
        var sessionDescriptionText: String //subtitle
        val message = session.message

        // Returns before the slot is made visible. Callers hide the slot containers before
        // binding, so a session with no message leaves its slot hidden.
        if (message == null) {
            ExceptionUtils.reportError("Psession message is null")
            return
        }

        val context = mainLayout.context
        // sentByMe is true when the status is TO_ME, and the branches below decide styling,
        // buttons and visibility on it.
        val sentByMe = message.status == Message.Status.TO_ME

        mainLayout.visibility = View.VISIBLE
        mainLayout.setBackgroundResource(R.drawable.plato_round_corners_list_selector)

        // The listener is replaced with an empty one, not removed, so a reused slot never keeps
        // the previous session's click.
        if (canOpenMessage(message)) {
            mainLayout.setOnClickListener { callback.onMessageClicked(message) }
        } else {
            mainLayout.setOnClickListener {}
        }

        val messageType = message.type
        when (messageType) {
            // Labels come from Util.getSessionLabels. The blue pill is used when the move is
            // sentByMe in an unfinished session and the message is not a stats update, for a
            // MoveMessage with null data, or whenever the description equals the go-to-game text.
            Message.Type.MOVE, Message.Type.STATS_UPDATE -> {
                val (sessionTitle, sessionDescription) = Util.getSessionLabels(session, context)
                sessionTitleTxt = sessionTitle
                sessionDescriptionText = sessionDescription

                // A MoveMessage with no data always shows the go-to-game text instead of the label
                // from getSessionLabels.
                val isPersonalizedGame = message is MoveMessage && message.data == null
                if (isPersonalizedGame) {
                    sessionDescriptionText = context.getString(R.string.plato_go_to_game)
                }

                PlayerPictures.setDicePicture(gameTypeImageView, session.gameType)

                if ((sentByMe && !Util.hasFinished(session) && messageType != Message.Type.STATS_UPDATE) || isPersonalizedGame || context.getString(R.string.plato_go_to_game) == sessionDescriptionText) {
                    Util.stylePillBlue(gameMoveView)
                } else {
                    Util.resetTextStyle(gameMoveView, Palette.instance.darkGrayColor)
                }

                buttonsContainer?.visibility = View.GONE
                setTitleAndSubtitle(gameTitleView, gameMoveView, sessionTitleTxt, sessionDescriptionText)
            }

            // When sentByMe, a new Join TextView is built on each bind. removeAllViews runs first
            // so rebinding does not pile up buttons, and the whole slot's click then sends the
            // invite instead of opening the message.
            Message.Type.PSESSION_INVITATION -> {
                sessionTitleTxt = session.gameType.localeData.title
                sessionDescriptionText = Util.getSessionSettingsText(session)

                PlayerPictures.setDicePicture(gameTypeImageView, session.gameType)

                if (sentByMe) {
                    val buttonView = TextView(context)
                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    params.setMargins(context.resources.getDimensionPixelSize(R.dimen.element_padding_default),
                            context.resources.getDimensionPixelSize(R.dimen.element_padding_tiny), 0, 0)
                    buttonView.layoutParams = params
                    buttonView.setText(R.string.plato_join)
                    buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    buttonView.typeface = Fonts.instance.regularFont
                    buttonView.id = View.generateViewId()
                    Util.styleGreenPill(buttonView)

                    buttonsContainer?.removeAllViews()
                    buttonsContainer?.addView(buttonView)
                    buttonsContainer?.visibility = View.VISIBLE

                    mainLayout.setOnClickListener { MessageManager.instance.sendInvite(message, true) }
                } else {
                    buttonsContainer?.visibility = View.GONE
                }

                Util.resetTextStyle(gameMoveView, Palette.instance.darkGrayColor)
                // The game title is wrapped in the invitation format string only after
                // setDicePicture has used the session's game type.
                sessionTitleTxt = context.getString(R.string.plato_invitation_title, sessionTitleTxt)
                setTitleAndSubtitle(gameTitleView, gameMoveView, sessionTitleTxt, sessionDescriptionText)
            }

            // When shouldShowInviteNotification is false, the slot shows a status and returns
            // early; otherwise it falls through to the same layout as an invitation below. The
            // cast throws if a response-type message is not an AcceptanceMessage.
            Message.Type.PSESSION_INVITATION_RESPONSE -> {
                if (!Util.shouldShowInviteNotification(sentByMe, message as AcceptanceMessage)) {
                    val gameType = session.gameType
                    val isAccepted = message.isAcceptedValue
                    // The == false check is true only when the session exists and is not finished;
                    // a null session counts as not a group game.
                    val isGroupGame = message.addressee.publicGroupId != null && message.session?.isFinished() == false

                    // Declined, and not an unfinished group game (or not addressed to a Group): a
                    // pending group invite shows the waiting text, otherwise the decline is shown
                    // only when sentByMe.
                    if (!isAccepted && (!isGroupGame || message.addressee !is Group)) {
                        sessionTitleTxt = gameType.localeData.title
                        if (Util.isPendingGroupInvite(message)) {
                            sessionDescriptionText = context.getString(R.string.plato_waiting_players)
                            Util.resetTextStyle(gameMoveView, Palette.instance.grayTextColor)
                        } else {
                            if (!sentByMe) {
                                // Hides the whole slot for this session. The next bind sets it
                                // visible again at the top of this method.
                                mainLayout.visibility = View.GONE
                                return
                            }
                            sessionDescriptionText = context.getString(R.string.plato_game_declined)
                            Util.resetTextStyle(gameMoveView, Palette.instance.darkGrayColor)
                        }
                    } else if (Util.isPendingGroupInvite(message)) {
                        sessionTitleTxt = gameType.localeData.title
                        sessionDescriptionText = context.getString(R.string.plato_waiting_players)
                        Util.resetTextStyle(gameMoveView, Palette.instance.grayTextColor)
                    } else {
                        // Accepted: "your turn" appears when the seat list contains my_seat.
                        // Example: is_turn [0, 2] with my_seat 2 gives your-turn; my_seat 1 gives
                        // go-to-game.
                        sessionTitleTxt = Util.getInvitationAcceptedTitle(gameType, context)
                        val playerIndexArePlaying =
                                if (session.is_turn != null && (session.is_turn!!.any { it == session.my_seat })) {
                                    context.getString(R.string.plato_your_turn)
                                } else {
                                    context.getString(R.string.plato_go_to_game)
                                }
                        sessionDescriptionText = playerIndexArePlaying
                        Util.stylePillBlue(gameMoveView)
                    }

                    // A finished-session message overrides any of the texts above with the game
                    // title and the session's own text, or an empty string, which hides the
                    // subtitle.
                    if (Util.isSessionFinishedMessage(message)) {
                        sessionTitleTxt = gameType.localeData.title
                        sessionDescriptionText = session.text ?: ""
                        Util.resetTextStyle(gameMoveView, Palette.instance.grayTextColor)
                    }

                    PlayerPictures.setDicePicture(gameTypeImageView, gameType)

                    buttonsContainer?.visibility = View.GONE
                    setTitleAndSubtitle(gameTitleView, gameMoveView, sessionTitleTxt, sessionDescriptionText)

                    return
                }

                // This part is reached only when shouldShowInviteNotification returned true. It
                // repeats the invitation layout, including the Join button when sentByMe.
                sessionTitleTxt = session.gameType.localeData.title
                sessionDescriptionText = Util.getSessionSettingsText(session)
                PlayerPictures.setDicePicture(gameTypeImageView, session.gameType)

                if (sentByMe) {
                    val buttonView = TextView(context)
                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    params.setMargins(context.resources.getDimensionPixelSize(R.dimen.element_padding_default),
                            context.resources.getDimensionPixelSize(R.dimen.element_padding_tiny), 0, 0)
                    buttonView.layoutParams = params
                    buttonView.setText(R.string.plato_join)
                    buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    buttonView.typeface = Fonts.instance.regularFont
                    buttonView.id = View.generateViewId()
                    Util.styleGreenPill(buttonView)

                    buttonsContainer?.removeAllViews()
                    buttonsContainer?.addView(buttonView)
                    buttonsContainer?.visibility = View.VISIBLE

                    mainLayout.setOnClickListener { MessageManager.instance.sendInvite(message, true) }
                } else {
                    buttonsContainer?.visibility = View.GONE
                }

                Util.resetTextStyle(gameMoveView, Palette.instance.darkGrayColor)
                sessionTitleTxt = context.getString(R.string.plato_invitation_title, sessionTitleTxt)
                setTitleAndSubtitle(gameTitleView, gameMoveView, sessionTitleTxt, sessionDescriptionText)
            }

            // A made match shows the game title with its pool from Util.getGameTitleWithPool and
            // always uses the blue pill, applied after the text is set.
            Message.Type.MATCH_MADE -> {
                val gameType = session.gameType
                sessionTitleTxt = Util.getGameTitleWithPool(gameType, session)
                buttonsContainer?.visibility = View.GONE

                PlayerPictures.setDicePicture(gameTypeImageView, gameType)

                sessionDescriptionText = context.getString(R.string.plato_match_made)
                setTitleAndSubtitle(gameTitleView, gameMoveView, sessionTitleTxt, sessionDescriptionText)
                Util.stylePillBlue(gameMoveView)
            }

            else -> {
            }
        }
    }

    /**
     * Hands the module's favorites, the inner layout manager and two callbacks to the nested
     * FavoritesAdapter that the holder created. If the item is not a FavoritesModule, an error is
     * reported and the row is left as it was.
     */
    private fun bindFavoritesHolder(holder: FavoritesViewHolder, position: Int) {
        (items[position] as? FavoritesModule)?.let { module ->
            (holder.recyclerView.adapter as FavoritesAdapter)
                    .updateFavorites(module.favoriteItems,
                            holder.recyclerView.layoutManager as LinearLayoutManager,
                            { callback.onFavoriteClicked(it) },
                            { callback.onFavoritesEdited() })
        } ?: ExceptionUtils.reportError("ClassCastException. Item in position $position is not a FavoritesModule")
    }

    /**
     * Binds picture, title, unread marker, last-message preview, up to two game slots with an
     * overflow count, time and clicks. Every view is set on each branch so reused holders do not
     * keep values from an earlier row.
     */
    private fun bindConversationHolder(holder: ConversationViewHolder, position: Int) {
        (items[position] as? ConversationItem)?.let { item ->
            val conversation = item.conversation
            val timestamp = item.timestamp
            val context = holder.itemView.context
            val addressee = conversation.addressee

            // The official account is checked first, so it always gets the fixed icon even though
            // it would also match the other branches.
            when (addressee) {
                App.platoOfficial -> holder.pictureView.setImageResource(R.drawable.plato_official_icon)
                is PrivateGroup -> PlayerPictures.setPrivateGroupPicture(holder.pictureView, addressee)
                else -> PlayerPictures.setAddresseePicture(holder.pictureView, addressee)
            }

            // Effects are hidden for every row before the branch, and only an Individual gets its
            // collection set again.
            holder.effectsLayout.hideEffects()
            when (addressee) {
                is Group, is PrivateGroup -> {
                    holder.titleView.visibility = View.GONE
                    holder.groupTitleView.text = Util.getAddresseeName(addressee, context)
                    holder.groupTitleView.visibility = View.VISIBLE
                }
                else -> {
                    holder.titleView.visibility = View.VISIBLE
                    // The compound icon is cleared before the optional verified icon is added, so
                    // a reused row loses an icon it no longer needs.
                    holder.clearTitleIcon()
                    when {
                        App.platoOfficial == addressee -> holder.showVerifiedIcon()
                        addressee is Individual -> holder.effectsLayout.setCollection(addressee.effects)
                    }
                    holder.groupTitleView.visibility = View.GONE
                    holder.titleView.text = Util.getAddresseeName(addressee, context)
                }
            }

            if (conversation.unreadCount > 0) {
                holder.unreadContainer.visibility = View.VISIBLE
            } else {
                holder.unreadContainer.visibility = View.GONE
            }

            val lastMessage = conversation.message
            if (lastMessage == null) {
                holder.textView.visibility = View.GONE
            } else {
                var stringRepresentation = ""
                val type = lastMessage.type
                // sentByMe (status TO_ME) decides below whether a preview is prefixed with the
                // other person's name or with the "you" string.
                val sentByMe = lastMessage.status == Message.Status.TO_ME

                when (type) {
                    Message.Type.TEXT -> {
                        val text = (lastMessage as ChatTextMessage).text
                        // Messages from the official account have their HTML content pulled out
                        // and rendered as plain text, with no name prefix.
                        if (App.platoOfficial == addressee) {
                            stringRepresentation = Util.fromHtml(HtmlMessageContent.extractHtmlContent(text)).toString()
                        } else if (sentByMe) {
                            val parsedText = Util.processText(Util.fromHtml(text).toString(), context)
                            stringRepresentation = lastMessage.individual?.let {
                                "${Util.getAddresseeName(LocalData.resolveAddressee(it), context)}: $parsedText"
                            } ?: parsedText
                        } else {
                            stringRepresentation = "${context.getString(R.string.plato_you)} ${Util.fromHtml(text)}"
                        }
                    }
                    Message.Type.PRIVATE_GROUP_TEXT_MESSAGE -> {
                        val message = lastMessage as PrivateGroupTextMessage
                        val text = Util.fromHtml(message.text).toString()
                        stringRepresentation = if (sentByMe) {
                            val parsedText = Util.processText(text, context)
                            message.individual?.let { "${Util.getAddresseeName(it, context)}: $parsedText" } ?: parsedText
                        } else {
                            "${context.getString(R.string.plato_you)} $text"
                        }
                    }
                    Message.Type.PRIVATE_GROUP_INVITATION -> {
                        val inviteMessage = lastMessage as PrivateGroupInviteMessage
                        var privateGroupName = ""
                        // Opens a Realm only to read the group's name, and use closes it
                        // afterwards. If the group or its name is missing, the name stays empty
                        // inside the formatted text.
                        RealmData.store.openRealm().use {
                            GroupManager.instance.findPrivateGroup(it, inviteMessage.privateGroup?.id.toString())?.let { privateGroup ->
                                privateGroup.name?.let { privateGroupName = it }
                            }
                        }

                        stringRepresentation = Util.fromHtml(context.getString(
                                R.string.plato_added_you_to_a_group,
                                Util.getAddresseeName(addressee, context),
                                privateGroupName)).toString()
                    }
                    Message.Type.GROUP_INVITATION -> {
                        val changerName = Util.getAddresseeName((lastMessage as GroupInvitationMessage).getInvitee(), context)
                        // The formatted join text is lowercased with the device locale.
                        stringRepresentation = Util.fromHtml(context.getString(R.string.plato_group_joined, changerName)).toString().toLowerCase(Locale.getDefault())
                    }
                    Message.Type.GROUP_MEMBER_TYPE_CHANGE -> {
                        val message = lastMessage as GroupMemberTypeChangeMessage
                        stringRepresentation = Util.fromHtml(Util.formatMemberChange(message, context, false)).toString().toLowerCase(Locale.getDefault())
                    }

                    Message.Type.FRIEND_INVITATION ->
                        stringRepresentation = context.getString(R.string.plato_friend_request_received, Util.getAddresseeName(addressee, context))
                    Message.Type.FRIEND_INVITATION_RESPONSE ->
                        stringRepresentation = if ((lastMessage as FriendInviteResponse).accepted) {
                            context.getString(R.string.plato_add_friend_accepted)
                        } else {
                            context.getString(R.string.plato_add_friend_declined)
                        }
                    Message.Type.RICH_CONTENT ->
                        stringRepresentation = context.getString(if (sentByMe) R.string.gif_message_to_me_title else R.string.gif_message_to_friend_title)
                    Message.Type.IN_APP_NOTIFICATION -> {
                        val text = (lastMessage as IANMessage).text
                        val parsedText = Util.processText(Util.fromHtml(text).toString(), context)
                        stringRepresentation = "${Util.getAddresseeName(lastMessage.individual, context)}: $parsedText"
                    }
                    Message.Type.ACQUIRED_ITEM ->
                        stringRepresentation = context.getString(if (sentByMe) R.string.plato_gift_received_title else R.string.plato_gift_sent_title)


                    else -> {
                    }
                }

                // Message types with no case here leave the preview empty, which hides the text
                // view.
                if (TextUtils.isEmpty(stringRepresentation)) {
                    holder.textView.visibility = View.GONE
                } else {
                    holder.textView.text = stringRepresentation
                    // Util.ellipsizeToLines is called with 2 after the text is set, so it works on
                    // the final preview string.
                    Util.ellipsizeToLines(holder.textView, 2)
                    holder.textView.visibility = View.VISIBLE
                }
            }

            // All three game views are hidden first. The last session in the filtered list goes
            // into slot 1 and the one before it into slot 2. Example: 5 valid sessions fill the
            // slots from indexes 4 and 3, and the label uses the quantity 3.
            val sessions = item.pSessions
            val validSessions = ConversationSessions.filterSessions(sessions)
            holder.game1Container.visibility = View.GONE
            holder.game2Container.visibility = View.GONE
            holder.moreGamesView.visibility = View.GONE

            val size = validSessions.size
            if (size > 0) {
                val lastSession = validSessions[size - 1]
                bindSession(holder.game1Image, holder.game1Title, holder.game1Text, holder.game1Container, holder.game1Buttons, lastSession)

                if (size > 1) {
                    val secondToLastSession = validSessions[size - 2]
                    bindSession(holder.game2Image, holder.game2Title, holder.game2Text, holder.game2Container, holder.game2Buttons, secondToLastSession)

                    if (size > 2) {
                        holder.moreGamesView.visibility = View.VISIBLE
                        val more = size - 2
                        holder.moreGamesView.text = context.resources.getQuantityString(R.plurals.plato_home_more_games_text, more, more)
                    }
                }
            }

            setTimeText(holder.timeView, timestamp)
            // Tap and long press both pass the conversation bucket to the callback. Returning true
            // marks the long press as handled, so no plain click follows it.
            holder.itemView.setOnClickListener { callback.onConversationClicked(conversation) }
            holder.itemView.setOnLongClickListener {
                callback.onConversationLongClicked(conversation)
                return@setOnLongClickListener true
            }
        } ?: ExceptionUtils.reportError("ClassCastException. Item in position $position is not Conversation")
    }

    /**
     * The remove area reports the pool to onPoolClicked; this adapter does not remove the row
     * itself.
     */
    private fun bindSearchHolder(holder: SearchViewHolder, position: Int) {
        (items[position] as? Conversation)?.let { pool ->
            bindPoolText(pool, holder.titleView, holder.icon)
            holder.textView.setText(R.string.plato_searching_for_opponent)
            holder.removeContainer.setOnClickListener { callback.onPoolClicked(pool) }
        } ?: ExceptionUtils.reportError("ClassCastException. Item in position $position is not Pool")
    }

    /**
     * Deletes the message and then takes the row out of the list. If the holder no longer has an
     * adapter position, the item is removed by object and the whole list is refreshed. Ad slots
     * are not placed again after a removal.
     */
    private fun removeMatchFailedItem(holder: MatchFailedViewHolder, failed: MatchFailedMessage) {
        failed.delete()
        val adapterPosition = holder.adapterPosition
        if (adapterPosition == RecyclerView.NO_POSITION) {
            items.remove(failed)
            notifyDataSetChanged()
        } else {
            items.removeAt(adapterPosition)
            notifyItemRemoved(adapterPosition)
        }
    }

    /**
     * also returns the item, so the error report runs only when the cast fails, not when
     * getConversation returns null; in that case the row is left unbound.
     */
    private fun bindMatchFailedHolder(holder: MatchFailedViewHolder, position: Int) {
        (items[position] as? MatchFailedMessage)?.also { failed ->
            failed.getConversation()?.let { pool ->
                bindPoolText(pool, holder.titleView, holder.icon)
                holder.textView.setText(R.string.plato_match_failed)
                holder.removeButton.setOnClickListener { removeMatchFailedItem(holder, failed) }
                // Retry removes the failed row first and then follows the pool again through
                // NetworkUtils.
                holder.retryButton.setOnClickListener {
                    removeMatchFailedItem(holder, failed)
                    NetworkUtils.instance.followPool(pool)
                }
            }
        } ?: ExceptionUtils.reportError("ClassCastException. Item in position $position is not MatchFailedMessage")
    }

    /**
     * The icon and title come from the first session's game type, and first() throws if the list
     * is empty.
     */
    private fun bindDiscoverableHolder(holder: DiscoverableGamesViewHolder, position: Int) {
        (items[position] as? DiscoverableGamesItem)?.let { item ->
            val gameType = item.pSessions.first().gameType
            PlayerPictures.setDicePicture(holder.icon, gameType)
            holder.titleView.text = gameType.localeData.title

            holder.game1Container.visibility = View.GONE
            holder.game2Container.visibility = View.GONE
            holder.moreGamesView.visibility = View.GONE

            // Sorted newest first by createdTime. compareValues ranks null lowest, so sessions
            // with no message or time come last.
            val sortedSessions = item.pSessions.sortedWith(Comparator { a, b -> compareValues(b.message?.createdTime, a.message?.createdTime) })
            // Unfinished sessions (no finishOrder) are preferred. With none, the two newest of all
            // are used; with exactly one, the newest finished session is added. Example: three
            // unfinished sessions fill both slots with the newest two and the label uses the
            // quantity 1.
            var targetSessions = sortedSessions.filter { it.finishOrder == null }.toMutableList()

            when (targetSessions.size) {
                0 -> targetSessions = sortedSessions.take(2).toMutableList()
                1 -> {
                    val lastSession = sortedSessions.find { it.finishOrder != null }
                    if (lastSession != null) {
                        targetSessions.add(lastSession)
                    }
                }
            }

            val size = targetSessions.size
            if (size > 0) {
                // Unlike conversation rows, this list is newest first, so slot 1 takes index 0.
                val lastSession = targetSessions[0]
                bindSession(holder.game1Image, holder.game1Title, holder.game1Text, holder.game1Container, null, lastSession)

                if (size > 1) {
                    val secondToLastSession = targetSessions[1]
                    bindSession(holder.game2Image, holder.game2Title, holder.game2Text, holder.game2Container, null, secondToLastSession)

                    if (size > 2) {
                        holder.moreGamesView.visibility = View.VISIBLE
                        val more = size - 2
                        holder.moreGamesView.text = holder.itemView.resources.getQuantityString(R.plurals.plato_home_more_games_text, more, more)
                    }
                }
            }

            setTimeText(holder.timeView, item.timestamp)
            holder.itemView.setOnClickListener { callback.onGameTypeClicked(gameType) }
        } ?: ExceptionUtils.reportError("ClassCastException. Item in position $position is not DiscoverableGameItem")
    }


    /**
     * Asks the loader for the ad of this item's slot index, not its adapter position. If the cast
     * fails, nothing is bound and no error is reported.
     */
    private fun bindNativeAdHolder(holder: NativeAdHolder, position: Int) {
        (items[position] as? AdItem)?.let { item ->
            holder.bindAd(nativeAdsLoader.getAd(item.position))
        }
    }

    /**
     * With no addressee, priority is passed to setImageResource as a drawable resource id. Both
     * listeners invoke the lambdas stored in the Hint.
     */
    private fun bindHintHolder(holder: HintViewHolder, position: Int) {
        (items[position] as? Hint)?.let { hint ->
            hint.addressee?.let {
                PlayerPictures.setAddresseePicture(holder.icon, it)
            } ?: holder.icon.setImageResource(hint.priority)

            holder.textView.text = hint.text
            holder.itemView.setOnClickListener { hint.onClickListener.invoke() }
            holder.closeIcon.setOnClickListener { hint.onDismissListener.invoke() }
        } ?: ExceptionUtils.reportError("ClassCastException. Item in position $position is not Hint")
    }

    /**
     * Views are looked up once per holder and fonts are set once; the bind methods change only
     * content, visibility and listeners.
     */
    inner class ConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pictureView: SimpleDraweeView = itemView.findViewById(R.id.plato_conversation_picture)
        val titleView: TextView = itemView.findViewById(R.id.plato_conversation_title)
        val effectsLayout: UserEffectsLayout = itemView.findViewById(R.id.user_effects_layout)
        val groupTitleView: TextView = itemView.findViewById(R.id.plato_group_title)
        val textView: TextView = itemView.findViewById(R.id.plato_conversation_text)
        val timeView: TextView = itemView.findViewById(R.id.plato_conversation_time)
        val game1Container: LinearLayout = itemView.findViewById(R.id.plato_container_game1)
        val game1Image: SimpleDraweeView = itemView.findViewById(R.id.plato_conversation_image_game1)
        val game1Title: TextView = itemView.findViewById(R.id.plato_conversation_title_game1)
        val game1Text: TextView = itemView.findViewById(R.id.plato_conversation_text_game1)
        val game1Buttons: LinearLayout = itemView.findViewById(R.id.plato_container_invitation_buttons1)
        val game2Container: LinearLayout = itemView.findViewById(R.id.plato_container_game2)
        val game2Image: SimpleDraweeView = itemView.findViewById(R.id.plato_conversation_image_game2)
        val game2Title: TextView = itemView.findViewById(R.id.plato_conversation_title_game2)
        val game2Text: TextView = itemView.findViewById(R.id.plato_conversation_text_game2)
        val game2Buttons: LinearLayout = itemView.findViewById(R.id.plato_container_invitation_buttons2)
        val moreGamesView: TextView = itemView.findViewById(R.id.plato_text_more_games)
        val unreadContainer: View = itemView.findViewById(R.id.plato_container_unread_count)

        init {
            titleView.typeface = Fonts.instance.semiboldFont
            groupTitleView.typeface = Fonts.instance.semiboldFont
            textView.typeface = Fonts.instance.regularFont
        }

        fun clearTitleIcon() {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            titleView.compoundDrawablePadding = 0
        }

        fun showVerifiedIcon() {
            val iconResId = R.drawable.plato_verified_icon
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconResId, 0)
            // compoundDrawablePadding is in pixels, so the gap is 10 px at every screen density.
            titleView.compoundDrawablePadding = 10
        }
    }

    /**
     * Each favorites holder owns a horizontal inner list with its own FavoritesAdapter, which
     * bindFavoritesHolder casts to and updates.
     */
    inner class FavoritesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.favorites_recycler_view)

        init {
            with(recyclerView) {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                setHasFixedSize(true)
                adapter = FavoritesAdapter()
            }

            itemView.findViewById<TextView>(R.id.header_text_view).typeface = Fonts.instance.boldFont
        }
    }

    inner class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: SimpleDraweeView = itemView.findViewById(R.id.plato_conversations_search_icon)
        val titleView: TextView = itemView.findViewById(R.id.plato_conversations_search_title)
        val textView: TextView = itemView.findViewById(R.id.plato_conversations_search_text)
        val removeContainer: LinearLayout = itemView.findViewById(R.id.plato_conversations_search_remove)

        init {
            titleView.typeface = Fonts.instance.semiboldFont
            textView.typeface = Fonts.instance.regularFont
        }
    }

    /**
     * Reuses the search layout's icon, title and text ids and adds the remove and retry buttons.
     */
    inner class MatchFailedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: SimpleDraweeView = itemView.findViewById(R.id.plato_conversations_search_icon)
        val titleView: TextView = itemView.findViewById(R.id.plato_conversations_search_title)
        val textView: TextView = itemView.findViewById(R.id.plato_conversations_search_text)
        val removeButton: TextView = itemView.findViewById(R.id.plato_match_fail_button_remove)
        val retryButton: TextView = itemView.findViewById(R.id.plato_match_fail_button_retry)

        init {
            titleView.typeface = Fonts.instance.semiboldFont
            textView.typeface = Fonts.instance.regularFont
            removeButton.typeface = Fonts.instance.boldFont
            retryButton.typeface = Fonts.instance.boldFont
        }
    }

    /**
     * Has no invitation-button container, so bindSession gets null for this row type.
     */
    inner class DiscoverableGamesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: SimpleDraweeView = itemView.findViewById(R.id.game_type_icon)
        val titleView: TextView = itemView.findViewById(R.id.game_type_title)
        val timeView: TextView = itemView.findViewById(R.id.game_type_time)
        val game1Container: LinearLayout = itemView.findViewById(R.id.plato_container_game1)
        val game1Image: SimpleDraweeView = itemView.findViewById(R.id.plato_conversation_image_game1)
        val game1Title: TextView = itemView.findViewById(R.id.plato_conversation_title_game1)
        val game1Text: TextView = itemView.findViewById(R.id.plato_conversation_text_game1)
        val game2Container: LinearLayout = itemView.findViewById(R.id.plato_container_game2)
        val game2Image: SimpleDraweeView = itemView.findViewById(R.id.plato_conversation_image_game2)
        val game2Title: TextView = itemView.findViewById(R.id.plato_conversation_title_game2)
        val game2Text: TextView = itemView.findViewById(R.id.plato_conversation_text_game2)
        val moreGamesView: TextView = itemView.findViewById(R.id.plato_text_more_games)

        init {
            titleView.typeface = Fonts.instance.semiboldFont
        }
    }

    /**
     * The close icon is tinted once at creation.
     */
    inner class HintViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: SimpleDraweeView = itemView.findViewById(R.id.icon_image_view)
        val textView: TextView = itemView.findViewById(R.id.description_text_view)
        val closeIcon: ImageView = itemView.findViewById(R.id.close_image_view)

        init {
            closeIcon.setColorFilter(Palette.instance.grayOffColor)
            textView.typeface = Fonts.instance.regularFont
        }
    }

    /**
     * viewType picks the holder, sortOrder is the main sort key (ascending) and timestamp breaks
     * ties (newest first). timestamp is also used for the time label and for choosing the
     * load-more cursor.
     */
    interface ListItem {
        val viewType: Int
        val timestamp: Long
        val sortOrder: Int
    }

    companion object {
        /**
         * A companion property, so one flag is shared by every adapter instance and is changed
         * only through setCanLoadMore.
         */
        private var canLoadMore = true

        /**
         * ITEM_VIEW_TYPE_HINT is not named in either dispatch and reaches its holder through the
         * else branches.
         */
        const val ITEM_VIEW_TYPE_CONVERSATION = 2
        const val ITEM_VIEW_TYPE_POOL_SEARCHING = 3
        const val ITEM_VIEW_TYPE_FAVORITE = 1
        const val ITEM_VIEW_TYPE_MATCH_FAILED = 4
        const val ITEM_VIEW_TYPE_DISCOVERABLE_GAMES = 5
        const val ITEM_VIEW_TYPE_HINT = 6
        const val ITEM_VIEW_TYPE_AD = 42

        fun setCanLoadMore(canLoadMore: Boolean) {
            Companion.canLoadMore = canLoadMore
        }

        /**
         * Inflates with attachToRoot false, as RecyclerView requires; the RecyclerView attaches
         * the view itself.
         */
        private fun inflateView(parent: ViewGroup, @LayoutRes layoutResId: Int): View {
            return LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        }

        /**
         * position is the ad slot index used by NativeAdsLoader. sortOrder and timestamp are never
         * used, because ad items are filtered out before sorting.
         */
        class AdItem(val position: Int) : ListItem {
            override val viewType = ITEM_VIEW_TYPE_AD
            override val timestamp = 0L
            override val sortOrder = 0
        }

        /**
         * sortOrder 1 puts the favorites row ahead of game groups and hints; its favoriteItems
         * list is replaced by updateFavorites.
         */
        class FavoritesModule(var favoriteItems: List<MessageTarget>) : ListItem {
            override val viewType = ITEM_VIEW_TYPE_FAVORITE
            override val timestamp = -1L
            override val sortOrder = 1


            /**
             * Looks only at entries whose kind is 1, finds the first whose key equals the
             * addressee id as a string, and replaces its addressee. Returns true only when such an
             * entry exists, and the caller rebinds the row only then.
             */
            fun updateFavoriteAddressee(addressee: Addressee): Boolean {
                val target = favoriteItems.filter { it.kind == 1 }.firstOrNull {
                    it.key == addressee.id.toString()
                }
                if (target != null) {
                    target.addressee = addressee
                    return true
                }

                return false
            }

            /**
             * Used as the diff's content check: the same size and isSameAs at each index, so
             * reordering the same favorites counts as changed.
             */
            fun isSameItems(comparisonModule: FavoritesModule): Boolean {
                return favoriteItems.size == comparisonModule.favoriteItems.size && (0 until favoriteItems.size).all {
                    favoriteItems[it].isSameAs(comparisonModule.favoriteItems[it])
                }
            }

            /**
             * Used as the diff's identity check: the same kind and key at each index, regardless
             * of other fields.
             */
            fun isContentSame(comparisonModule: FavoritesModule): Boolean {
                return favoriteItems.size == comparisonModule.favoriteItems.size && (0 until favoriteItems.size).all {
                    val l1 = favoriteItems[it]
                    val l2 = comparisonModule.favoriteItems[it]
                    l1.kind == l2.kind && l1.key == l2.key
                }
            }
        }

        /**
         * One row per group of sessions. Its identity in the diff is the first session's game type
         * id.
         */
        class DiscoverableGamesItem(val pSessions: List<App.PSession>) : ListItem {
            override val viewType = ITEM_VIEW_TYPE_DISCOVERABLE_GAMES
            /**
             * Computed on each access as the newest createdTime among the sessions. Example: times
             * 100, null and 300 give 300; no times at all give 0, which hides the time label.
             */
            override val timestamp: Long
                get() {
                    return pSessions.maxByOrNull { it.message?.createdTime ?: 0L }?.message?.createdTime ?: 0
                }

            override val sortOrder = 2
        }

        /**
         * priority, addressee and text are set after construction and are read when the row is
         * bound.
         */
        class Hint(onHintClickListener: () -> Unit, onHintDismissListener: () -> Unit) : ListItem {
            var priority: Int = 0
            var addressee: Addressee? = null
            var text: CharSequence? = null
            val onClickListener = onHintClickListener
            val onDismissListener = onHintDismissListener
            override val viewType = ITEM_VIEW_TYPE_HINT
            override val timestamp = -1L
            override val sortOrder = 3

            /**
             * text is compared by its string form, so CharSequences of different types with the
             * same characters count as equal.
             */
            fun isSameHint(comparisonHint: Hint): Boolean {
                return priority == comparisonHint.priority && addressee == comparisonHint.addressee && "$text" == "${comparisonHint.text}"
            }
        }

        /**
         * Lets submitItems compute the smallest set of moves and changes between two sorted lists.
         * The class check comes first, so each cast below always matches the item's type.
         */
        class ItemDiffCallback(private val oldItems: List<ListItem>, private val newItems: List<ListItem>) : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size

            override fun getNewListSize() = newItems.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val c1 = oldItems[oldItemPosition]
                val c2 = newItems[newItemPosition]

                if (c1.javaClass != c2.javaClass) {
                    return false
                }

                // Any two AdItems count as the same item, so ad rows are moved and never replaced;
                // their content changes reach them through the loader callback and refreshAdItems.
                when (c1) {
                    is FavoritesModule -> return c1.isContentSame(c2 as FavoritesModule)
                    is ConversationItem -> return c1.conversation.addressee == (c2 as ConversationItem).conversation.addressee
                    is Conversation -> return c1.id == (c2 as Conversation).id
                    is MatchFailedMessage -> return c1.getConversation()?.id == (c2 as MatchFailedMessage).getConversation()?.id
                    is DiscoverableGamesItem -> return c1.pSessions.first().gameType.id == (c2 as DiscoverableGamesItem).pSessions.first().gameType.id
                    is Hint -> return c1.isSameHint(c2 as Hint)
                    is AdItem -> return true
                    else -> ExceptionUtils.reportError("Unhandled class type: ${c1.javaClass}")
                }

                // Reached only for a type with no case above, after the error is reported.
                return false
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val c1 = oldItems[oldItemPosition]
                val c2 = newItems[newItemPosition]

                if (c1.javaClass != c2.javaClass) {
                    return false
                }

                // ConversationItem and DiscoverableGamesItem always report changed contents, so
                // every diff rebinds them; pools, failed matches, hints and ads never rebind
                // through the diff.
                when (c1) {
                    is FavoritesModule -> return c1.isSameItems(c2 as FavoritesModule)
                    // conversations and discoverable games are always rebound
                    is ConversationItem -> return false
                    is Conversation, is MatchFailedMessage -> return true
                    is DiscoverableGamesItem -> return false
                    is Hint, is AdItem -> return true
                    else -> ExceptionUtils.reportError("Unhandled class type: ${c1.javaClass}")
                }

                return false
            }
        }

        /**
         * Everything the adapter needs from its host: the activity for resources and ads,
         * pagination, and the row, favorite and session click events.
         */
        interface AdapterCallback {
            val activity: Activity

            fun onFavoritesEdited()
            fun onLoadMoreBefore(timestamp: Long)
            fun onMessageClicked(message: GameMessage)
            fun onPoolClicked(pool: Conversation)
            fun onConversationClicked(conversation: MessageBucket)
            fun onConversationLongClicked(conversation: MessageBucket)
            fun onFavoriteClicked(favorite: MessageTarget)
            fun onGameTypeClicked(gameType: GameType)
        }
    }
}
