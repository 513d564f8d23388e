/*
 * Backs a RecyclerView chat conversation. It holds an ordered list of Message objects and a
 * parallel set of their localIds, maps each message to one of sixteen numeric view codes, inflates
 * a layout for each code and binds it. Messages come in through prependMessages, appendMessage and
 * replaceMessages, which all run filterUnwantedMessages and skip localIds already held. They leave
 * through removeMessage, and each path keeps the list and the id set in step and sends the
 * matching RecyclerView notification. Binding runs getItemViewType again to pick a bind method,
 * and most bind methods end in bindSenderAvatar and bindDateHeader, whose choices depend on the
 * previous message and on the maxPlayers marker. Clicks go out through the Listener, while a
 * missing session or an unknown name triggers a network request.
 */
package com.belberix.ui.adapter

import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.ReportUserPoster
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.friends.FriendUtils
import com.belberix.iap.Catalog
import com.belberix.iap.UserEffectsCollection
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import com.belberix.messages.RichContentMessage
import com.belberix.network.Network
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import com.belberix.rooms.BlockedTableManager
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PrivateGroup
import com.belberix.rooms.PublicGroup
import com.belberix.ui.customview.dialog.ProfileCardDialog
import com.belberix.ui.full.MainActivity
import com.belberix.ui.recyclerview.message.GameOverHolder
import com.belberix.utils.PlatoBotService
import com.belberix.utils.Util
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import plato.lib.common.UUID
import unnamed.GiftMessage as AcquiredItemMessage
import unnamed.MessageViewHolder as BaseMessageHolder
import unnamed.Sku as CatalogSku
import io.realm.Realm
import unnamed.GameDeclinedMessageViewHolder as DeclinedGameHolder
import unnamed.EmptyHolder
import unnamed.ExceptionUtils
import unnamed.FriendInviteResponse as FriendInvitationResponseMessage
import unnamed.ItemViewHolder as GameInvitationHolder
import unnamed.GameMessage
import unnamed.GameMessageViewHolder as GameMessageHolder
import unnamed.StatusViewHolder as GameToFriendHolder
import unnamed.ItemViewHolder as GameToMeHolder
import unnamed.GameType
import unnamed.GiftMessageViewHolder as GiftHolder
import unnamed.GroupMemberTypeChangeMessage
import unnamed.PlayerPictures
import unnamed.MessageInvitationViewHolder as InvitationHolder
import unnamed.MatchMadeMessage
import unnamed.MoveMessage
import unnamed.OfficialMessageFormat
import unnamed.PSessionInvitationMessage
import unnamed.AcceptanceMessage as PSessionInvitationResponseMessage
import unnamed.PrivateGroupInviteMessage
import unnamed.PrivateGroupJoinMessage
import unnamed.PrivateGroupRoleChangeMessage
import unnamed.LogDispatcher
import unnamed.ImageMessageViewHolder as RichContentHolder
import unnamed.MessageSystemViewHolder as SystemMessageHolder
import unnamed.ChatTextMessage as TextMessage
import unnamed.ChatMessageViewHolder as TextMessageHolder
import unnamed.DateFormatter

/**
 * The constructor's maxPlayers seeds the private field of the same name, which counts back from
 * the end of the list to mark where new messages start. linkifyEnabled turns on web link detection
 * in plain text bubbles. The listener receives every user action and supplies the activity, the
 * Realm and the sender colors.
 */
open class ConversationAdapter(
    maxPlayers: Int,
    private val linkifyEnabled: Boolean,
    private val listener: Listener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks the adapter needs from its host; getSenderColor and onCatalogItemClick have
     * default bodies.
     */
    interface Listener {

        /**
         * Used for deep links in bot messages, for game-over binding, and as the weakly held
         * activity when joining a room game.
         */
        fun getMainActivity(): MainActivity

        /**
         * Realm consulted by bindSenderAvatar to decide whether a one-to-one addressee is stored
         * as a friend.
         */
        fun getRealm(): Realm

        /**
         * Fired from the content area of game rows and from the open button of game-over rows;
         * onGameRematch fires only from a visible rematch button.
         */
        fun onGameClick(psession: GameMessage)
        fun onGameRematch(message: GameMessage)
        /**
         * Receives the text as displayed, which for TO_ME messages is the Util.processText result
         * rather than the stored text.
         */
        fun onTextLongClick(message: TextMessage, text: String)

        /**
         * Called when the time label of an outgoing text in ERROR status is tapped.
         */
        fun onMessageRetry(message: Message)

        /**
         * Called with true or false from the accept and decline buttons of a friend invitation;
         * the adapter leaves that row in place afterwards.
         */
        fun onFriendInvitationResponse(it: Message, friendAdd: Boolean)
        /**
         * Unlike the friend case, the adapter removes the group invitation row itself right after
         * calling this.
         */
        fun onPrivateGroupInvitationResponse(group: PrivateGroup, accepted: Boolean)

        /**
         * Gets the avatar view and the dialog values so the host can attach the profile card to
         * that view.
         */
        fun showProfileCard(
            view: View,
            args: ProfileCardDialog.DialogValues,
        )

        /**
         * The default returns the companion's color resource, the same one used for senders with
         * no Individual.
         */
        fun getSenderColor(individual: Individual) = Companion.defaultColor

        /**
         * The default ignores the click; the adapter calls this only when the gift's SKU was found
         * in the catalog.
         */
        fun onCatalogItemClick(sku: CatalogSku) {}
    }

    /**
     * Conversation in display order: prepends go to the front and appends go to the end, so index
     * 0 is the item getOldestTime reads. The adapter position equals the list index.
     */
    private val messages = ArrayList<Message>()
    /**
     * localIds currently held in messages, used for fast duplicate checks; every add and remove in
     * this class updates it together with the list.
     */
    private val messageIds: HashSet<Long> = HashSet()
    /**
     * When positive, the position itemCount - maxPlayers gets the new messages label.
     * appendMessage sets it to 0, which turns the marker off, and nothing in this class raises it
     * again.
     */
    private var maxPlayers: Int = maxPlayers

    /**
     * Returns the localId of the first item, or Long.MAX_VALUE for an empty list.
     */
    open fun getOldestTime(): Long =
        messages.firstOrNull()?.localId ?: Long.MAX_VALUE

    /**
     * Recomputed on every read by scanning all messages; the order follows the list, and
     * duplicates are kept when several messages share a session.
     */
    val psessionIds: List<UUID>
        get() {
            return messages
                .filterIsInstance<GameMessage>()
                .map { it.pSessionId }
        }

    /**
     * Keeps only Message.Type.TEXT, not the public or private group text types, and casts each
     * match to TextMessage. It is also recomputed on every read.
     */
    val textMessages
        get() = messages
            .filter {
                Message.Type.TEXT == it.type
            }
            .map {
                it as TextMessage
            }

    override fun getItemCount() = messages.size

    /**
     * Picks the layout code for a position, and the codes pair with onCreateViewHolder. A
     * GameMessage for which hasActiveSession is true goes to code 5 before any type check. fromMe
     * is true when the status is TO_ME. For example, a TEXT message with status TO_ME gives 8, the
     * item_message_text_to_me layout, and any other status gives 9.
     */
    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        if (message is GameMessage) {
            if (hasActiveSession(
                    message as GameMessage
                )
            ) {
                return 5
            }
        }
        var fromMe = message.status == Message.Status.TO_ME

        // Several types share code 14, the system row, and bindSystemHolder then tells them apart
        // by type.
        when (message.type) {
            Message.Type.GROUP_MEMBER_TYPE_CHANGE ->
                return 14
            Message.Type.USER_PROFILE_UPDATE,
            Message.Type.GROUP_PROFILE_UPDATE -> {
                return 14
            }

            Message.Type.MATCH_MADE -> {
                return 2
            }

            // STATS_UPDATE shares code 5 with finished games, and onBindViewHolder casts code 5
            // messages to GameMessage, so such messages must be GameMessage instances.
            Message.Type.STATS_UPDATE -> {
                return 5
            }

            Message.Type.RICH_CONTENT -> {
                return if (fromMe) {
                    10
                } else {
                    11
                }
            }

            Message.Type.TEXT,
            Message.Type.PUBLIC_GROUP_TEXT_MESSAGE,
            Message.Type.PRIVATE_GROUP_TEXT_MESSAGE -> {
                return if (fromMe) {
                    8
                } else {
                    9
                }
            }

            Message.Type.PRIVATE_GROUP_ROLE_CHANGE,
            Message.Type.PRIVATE_GROUP_JOIN -> {
                return 14
            }

            // An invitation with status TO_ME gets the accept and decline row; any other status
            // gets the system line for a sent invitation.
            Message.Type.FRIEND_INVITATION -> {
                return if (fromMe) {
                    7
                } else {
                    14
                }
            }

            Message.Type.FRIEND_INVITATION_RESPONSE -> {
                return 14
            }

            Message.Type.PRIVATE_GROUP_INVITATION -> {
                return 7
            }

            // Order matters here. The invite-notification check wins first with code 6. Next, a
            // declined response uses the declined rows unless it has an active session and its
            // addressee is a Group. Everything else falls to the game rows: 2 when the status is
            // not TO_ME and 1 when it is.
            Message.Type.PSESSION_INVITATION_RESPONSE -> {
                val psessionInvitationResponse = message as PSessionInvitationResponseMessage
                val accepted = psessionInvitationResponse.isAccepted
                return when {
                    Util.shouldShowInviteNotification(
                        fromMe,
                        psessionInvitationResponse
                    ) -> 6
                    !accepted && (!hasActiveSession(
                        psessionInvitationResponse
                    ) || psessionInvitationResponse.addressee !is Group) -> {
                        // Code 3 uses the declined-to-me layout and code 4 the declined-to-friend
                        // one; only code 4 shows the delivery status.
                        if (fromMe) 3 else 4
                    }

                    else -> if (!fromMe) 2 else 1
                }
            }

            // Invitations with status TO_ME become code 6 and all others become code 2.
            Message.Type.PSESSION_INVITATION -> {
                return if (!fromMe) 2 else 6
            }

            // A move with null data is always code 1, whatever its status.
            Message.Type.MOVE -> {
                return if (fromMe || (message as MoveMessage).data == null) {
                    1
                } else {
                    2
                }
            }

            Message.Type.ACQUIRED_ITEM -> {
                return if (fromMe) 12 else 13
            }

            // Code 16 gets an empty View, and onBindViewHolder has no binding step for it.
            Message.Type.XP_UPDATE -> {
                return 16
            }

            else -> {
                // Any other type falls back to the base row, which shows only a date, and only at
                // position 0.
                return 15
            }
        }
    }

    /**
     * Builds the display text first, then dispatches on the same view code that created the
     * holder, so each cast to a holder class matches onCreateViewHolder. Codes 10 and 11, and
     * codes 12 and 13, share a bind method and differ only in layout. Code 16 and unknown codes
     * bind nothing.
     */
    override fun onBindViewHolder(
        messageHolder: RecyclerView.ViewHolder,
        pos: Int,
    ) {
        val message = messages[pos]
        val type = message.type

        // For non-text messages the text is just the type name. It is passed only to the text
        // binders, and codes 8 and 9 are assigned only to the three text types.
        var text = type.toString()
        if (type == Message.Type.TEXT ||
            type == Message.Type.PUBLIC_GROUP_TEXT_MESSAGE ||
            type == Message.Type.PRIVATE_GROUP_TEXT_MESSAGE
        ) {
            message as TextMessage
            val formattedText = message.text
            // Incoming text goes through Util.processText with the view's context; other text is
            // shown as stored.
            text = if (message.status == Message.Status.TO_ME) {
                Util.processText(
                    formattedText,
                    messageHolder.itemView.context
                )
            } else {
                formattedText
            }
        }

        // getItemViewType is computed again here instead of being read from the holder, so it must
        // give the same code for a message as when the holder was created.
        when (getItemViewType(pos)) {
            1 -> {
                bindGameToMeHolder(pos, messageHolder as GameToMeHolder, message)
            }
            2 -> {
                bindFriendInvitationHolder(pos, messageHolder as GameToFriendHolder, message)
            }
            3 -> {
                bindDeclinedGameHolder(pos, messageHolder as DeclinedGameHolder, message, true)
            }
            4 -> {
                bindDeclinedGameHolder(pos, messageHolder as DeclinedGameHolder, message, false)
            }
            5 -> {
                bindGameOverHolder(pos, messageHolder as GameOverHolder, message as GameMessage)
            }
            6 -> {
                bindGameInvitationHolder(pos, messageHolder as GameInvitationHolder, message as GameMessage)
            }
            7 -> {
                bindGroupInvitation(pos, messageHolder as InvitationHolder, message)
            }
            8 -> {
                bindIncomingTextHolder(pos, messageHolder as TextMessageHolder, message, text)
            }
            9 -> {
                bindOutgoingTextHolder(pos, messageHolder as TextMessageHolder, message, text)
            }
            10 -> {
                bindRichContentHolder(pos, messageHolder as RichContentHolder, message as RichContentMessage)
            }
            11 -> {
                bindRichContentHolder(pos, messageHolder as RichContentHolder, message as RichContentMessage)
            }
            12 -> {
                bindGiftHolder(pos, messageHolder as GiftHolder, message as AcquiredItemMessage)
            }
            13 -> {
                bindGiftHolder(pos, messageHolder as GiftHolder, message as AcquiredItemMessage)
            }
            14 -> {
                bindSystemHolder(pos, messageHolder as SystemMessageHolder, message)
            }
            15 -> {
                bindBaseHolder(pos, messageHolder as BaseMessageHolder, message)
            }
            else -> {}
        }
    }

    /**
     * Inflates one layout for each view code. Codes 1 and 6 share item_message_base_game_to_me but
     * get different holder classes. Any code outside 1 to 16 throws IllegalStateException.
     */
    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder
        viewHolder = when (viewType) {
            1 -> GameToMeHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_base_game_to_me
                )
            )
            2 -> GameToFriendHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_game_to_friend
                )
            )
            3 -> DeclinedGameHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_game_declined_to_me
                )
            )
            4 -> DeclinedGameHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_game_declined_to_friend
                )
            )
            5 -> GameOverHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_game_over
                )
            )
            6 -> GameInvitationHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_base_game_to_me
                )
            )
            7 -> InvitationHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_friend_invitation
                )
            )
            8 -> TextMessageHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_text_to_me
                )
            )
            9 -> TextMessageHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_text_to_friend
                )
            )
            10 -> RichContentHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_rich_content_to_me
                )
            )
            11 -> RichContentHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_rich_content_to_friend
                )
            )
            12 -> GiftHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_gift_to_me
                )
            )
            13 -> GiftHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_gift_to_friend
                )
            )
            14 -> SystemMessageHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_system
                )
            )
            15 -> BaseMessageHolder(
                inflateItemView(
                    viewGroup,
                    R.layout.item_message_base
                )
            )
            // Code 16 uses a plain View created in code, with no layout inflated.
            16 -> EmptyHolder(
                View(viewGroup.context)
            )
            else -> throw IllegalStateException("Illegal viewType: $viewType")
        }
        return viewHolder
    }

    /**
     * Returns the backing list itself, so adding or removing through it bypasses messageIds and
     * sends no adapter notifications.
     */
    fun getMessages(): ArrayList<Message> =
        messages

    /**
     * Removes with notification; see the two-argument overload.
     */
    fun removeMessage(messageId: Long) {
        removeMessage(messageId, true)
    }

    /**
     * Pushes a refreshed Individual into every row that shows it. Messages whose individual equals
     * it get the new instance. Join and role-change lines get the new name where this individual
     * is the affected or the acting member. One index can be notified more than once when several
     * matches hit the same message.
     */
    fun setIndividualUpdate(individual: Individual) {
        messages.forEachIndexed { i, message ->
            if (individual == message.individual) {
                // The instance is replaced even though it compares equal, so later binds read the
                // fields of the newer object.
                message.individual = individual
                notifyItemChanged(i)
            }

            // These system lines store names as text, so they are updated apart from the
            // individual field; bindSystemHolder requests the joined member while that name is
            // still null.
            if (message is PrivateGroupJoinMessage) {
                if (individual.id == message.affectedId) {
                    message.updateJoinedName(
                        individual.name
                    )
                    notifyItemChanged(i)
                }
                if (individual.id == message.agentId) {
                    message.updateAgentName(
                        individual.name
                    )
                    notifyItemChanged(i)
                }
            }
            if (message is PrivateGroupRoleChangeMessage) {
                if (individual.id == message.affectedId) {
                    message.affectedName = individual.name
                    notifyItemChanged(i)
                }
                if (individual.id == message.agentId) {
                    message.agentName = individual.name
                    notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Removes the message with this localId and ignores an id that is not present. The list and
     * the id set always change. With notifyChange false the RecyclerView is not told, and the
     * caller must send its own update, as replaceMessages does through its diff.
     */
    fun removeMessage(
        messageId: Long,
        notifyChange: Boolean,
    ) {
        val pos = Message.findIndexByLocalId(
            messageId,
            messages
        )
        if (pos != -1) {
            messages.removeAt(pos)
            messageIds.remove(messageId)

            if (!notifyChange) return

            // After the removal, pos indexes the message that followed. When pos equals size, the
            // removed item was the last one and has no follower.
            val isLastMessage = pos == messages.size
            // The follower now has a different predecessor, which can change its sender and date
            // headers. needsSenderHeader returns true in most cases, so most removals that are not
            // last refresh the whole list. Only a follower whose header rule returns false gets a
            // single notifyItemRemoved.
            val needsUpdateAll = !isLastMessage && needsSenderHeader(messages[pos], pos)

            if (needsUpdateAll) {
                notifyDataSetChanged()
            } else {
                notifyItemRemoved(pos)
            }
        }
    }

    /**
     * Inserts older messages at the front and keeps their given order, because each kept message
     * goes to index insertedCount. For example, a list [C, D] with input [A, B] becomes [A, B, C,
     * D] and notifies the range starting at 0 with count 2. messageIds is updated per item, so
     * duplicates inside the batch are skipped too. When nothing is kept, the notification has
     * count 0.
     */
    fun prependMessages(additional: ArrayList<Message>) {
        var insertedCount = 0
        for (message in filterUnwantedMessages(additional)) {
            if (messageIds.contains(message.localId)) {
                logDuplicateMessage(message)
            } else {
                messages.add(insertedCount, message)
                messageIds.add(message.localId)
                insertedCount++
            }
        }
        notifyItemRangeInserted(0, insertedCount)
    }

    /**
     * Sets the status of the message with this localId and returns whether it was found.
     */
    fun updateStatus(
        messageId: Long,
        status: Message.Status,
    ): Boolean {
        val pos = Message.findIndexByLocalId(
            messageId,
            messages
        )
        if (pos != -1) {
            messages[pos].status = status
            // RICH_CONTENT rows are not rebound after a status change.
            if (messages[pos].type != Message.Type.RICH_CONTENT) {
                notifyItemChanged(pos)
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Logs a warning through LogDispatcher; the caller does not add the message.
     */
    fun logDuplicateMessage(message: Message) {
        val s = "Attempt to append duplicate message in conversation: $message"
        LogDispatcher.logWarning(
            s,
            "error"
        )
    }

    /**
     * Offers the session to each GameMessage in list order. Only the first one whose
     * updatePSession returns true is rebound, and the loop stops there, so later messages of the
     * same session are not refreshed by this call.
     */
    fun refreshPSession(targetSession: App.PSession) {
        messages.forEachIndexed { index, currentMessage ->
            val ppSessionMessage = currentMessage as? GameMessage
            if (ppSessionMessage != null && ppSessionMessage.updatePSession(
                    targetSession
                )
            ) {
                notifyItemChanged(index)
                return
            }
        }
    }

    /**
     * Adds a live message at the end. A duplicate is logged and rejected, and a message dropped by
     * filterUnwantedMessages is rejected without a log. Returns true only when the message was
     * added.
     */
    fun appendMessage(message: Message): Boolean {
        if (messageIds.contains(message.localId)) {
            logDuplicateMessage(message)
        } else {
            val filtered = filterUnwantedMessages(arrayListOf(message))
            if (!filtered.isEmpty()) {
                // Setting 0 disables isNewMessagePosition, so once a message arrives through this
                // path the new messages label no longer appears.
                maxPlayers = 0
                // The original message is added; filtering only decides whether to go ahead.
                addMessage(
                    message,
                    true
                )
                return true
            }
        }

        return false
    }

    /**
     * Merges a batch into the current list instead of clearing it. Messages whose localId is
     * already held are logged and skipped. The rest are appended in order, each replacing any
     * message named by its replacedId. A DiffUtil pass between a snapshot taken before the changes
     * and the live list afterwards then sends the notifications.
     */
    fun replaceMessages(target: ArrayList<Message>) {
        val filteredMessages = filterUnwantedMessages(target)
        // The snapshot must be taken before any addMessage call, because the diff compares against
        // it.
        val oldData = ArrayList<Message>(messages)
        for (filteredMessage in filteredMessages) {
            if (messageIds.contains(filteredMessage.localId)) {
                logDuplicateMessage(filteredMessage)
            } else {
                addMessage(
                    filteredMessage,
                    false
                )
            }
        }
        // DiffCallback takes the new list first and the old one second.
        val callback = DiffCallback(
            messages,
            oldData
        )

        // calculateDiff runs on the calling thread, and its cost grows with the size of both
        // lists.
        val diffResult = DiffUtil.calculateDiff(callback)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Returns a new list in input order without these: member-type changes whose memberType is
     * null, XP updates, group invitations, in-app notifications, and any message for which
     * BlockedTableManager.isNotBlocked returns false. In the first filter the cast runs only for
     * GROUP_MEMBER_TYPE_CHANGE, because || stops at the first true operand.
     */
    fun filterUnwantedMessages(messages: ArrayList<Message>): List<Message> =
        messages
            .filter {
                (it.type != Message.Type.GROUP_MEMBER_TYPE_CHANGE || (it as GroupMemberTypeChangeMessage)
                    .memberType != null)
            }
            .filter {
                it.type != Message.Type.XP_UPDATE
            }
            .filter {
                it.type != Message.Type.GROUP_INVITATION
            }
            .filter {
                it.type != Message.Type.IN_APP_NOTIFICATION
            }
            .filter {
                // Messages that are not GameMessage pass null to this check.
                BlockedTableManager.isNotBlocked(
                    (it as? GameMessage)?.pSessionId
                )
            }

    /**
     * Appends without filtering and without a duplicate check, so callers do both first. The new
     * message goes into both the list and messageIds. With notifyDataSetChanged false, no
     * notification is sent at all, including for the replaced message.
     */
    fun addMessage(
        message: Message,
        notifyDataSetChanged: Boolean,
    ) {
        val messageIdSenderTime = message.replacedId
        // -1 means the message replaces nothing; any other value names the localId of a message to
        // remove first, using the same notify choice.
        if (messageIdSenderTime != -1L) {
            removeMessage(
                messageIdSenderTime,
                notifyDataSetChanged
            )
        }
        messages.add(message)
        messageIds.add(message.localId)

        if (notifyDataSetChanged) {
            // the new message is the last item
            notifyItemInserted(itemCount - 1)
        }
    }

    /**
     * View code 7 covers two types: a PRIVATE_GROUP_INVITATION gets the group accept and decline
     * flow, and anything else is treated as a friend invitation.
     */
    fun bindGroupInvitation(
        pos: Int,
        holder: InvitationHolder,
        message: Message,
    ) = if (message.type == Message.Type.PRIVATE_GROUP_INVITATION) {
        bindPrivateGroupInvitationHolder(
            pos,
            holder,
            message as PrivateGroupInviteMessage
        )
    } else {
        bindInvitationHolder(
            pos,
            holder,
            message
        )
    }

    /**
     * Binds code 8, text with status TO_ME. The three text branches are exclusive: the official
     * account's markup becomes HTML, the bot account's text gets deep links, and all other text is
     * shown as given, with optional web links.
     */
    fun bindIncomingTextHolder(
        pos: Int,
        holder: TextMessageHolder,
        message: Message,
        text: String,
    ) {
        holder.applyEffects(
            UserEffectsCollection.getChatBubbleStyle(
                message.individual
            )
        )
        holder.getTimeText().text = formatTimestamp(
            message
        )
        // Cleared because holders are reused; only the branches below that need links set a
        // movement method again.
        holder.textView.movementMethod = null
        // An official message without markup falls through to the bot check and then to the plain
        // branch.
        if (App.officialAccount == message.addressee && OfficialMessageFormat.hasMarkup(
                text
            )
        ) {
            holder.textView.text = Util.fromHtmlTrimmed(
                OfficialMessageFormat.parse(
                    text
                ),
                holder.textView
            )

            // Links become clickable only when the official markup contains them.
            if (OfficialMessageFormat.hasLinks(
                    text
                )
            ) {
                holder.textView.movementMethod = LinkMovementMethod.getInstance()
            }
        } else if (App.botAccount == message.addressee) {
            holder.textView.text = PlatoBotService.addDeepLinks(
                listener.getMainActivity(),
                text
            )
            holder.textView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            holder.textView.text = text
            if (linkifyEnabled) {
                Linkify.addLinks(
                    holder.textView,
                    Linkify.WEB_URLS
                )
            }
        }
        bindSenderAvatar(
            message,
            pos,
            holder,
            holder.getPictureView()
        )
        bindDateHeader(
            message,
            pos,
            holder
        )
        // Receives the processed text, not message.text.
        setTextLongClickListener(
            holder,
            message,
            text
        )
    }

    /**
     * attachToRoot is false because the RecyclerView attaches item views itself; the parent
     * supplies the layout parameters.
     */
    fun inflateItemView(
        parent: ViewGroup,
        @LayoutRes resourceId: Int,
    ): View {
        val layoutInflater = LayoutInflater.from(parent.context)
        return layoutInflater
            .inflate(
                resourceId,
                parent,
                false
            )
    }

    /**
     * Binds code 1, used for moves and invitation responses. hideGameSessionData decides whether
     * the avatar is hidden. A move hides it when its data is null. A pending group invitation
     * hides it and shows the waiting-players text without the action style. Other responses keep
     * it.
     */
    fun bindGameToMeHolder(
        pos: Int,
        holder: GameToMeHolder,
        message: Message,
    ) {
        holder.applyEffects(
            UserEffectsCollection.getDisplayStyle(
                message.individual
            )
        )

        val hideGameSessionData: Boolean
        if (message is MoveMessage) {
            hideGameSessionData = message.data == null

            bindMoveInfo(
                holder,
                message,
                true
            )
        } else if (message is PSessionInvitationResponseMessage) {
            if (Util.isPendingGroupInvite(
                    message
                )
            ) {
                bindInvitationInfo(
                    holder,
                    message,
                    R.string.plato_waiting_players,
                    false
                )
                hideGameSessionData = true
            } else {
                // Starts as go-to-game and switches to your-turn when the user's seat is among the
                // seats whose turn it is. For example, is_turn [0, 2] with my_seat 2 gives
                // your-turn; a null or empty is_turn keeps the default.
                var actionStringResId = R.string.plato_go_to_game
                val session = message.pSession
                if (session != null) {
                    val isTurn = session.is_turn
                    if (isTurn != null && isTurn.isNotEmpty()) {
                        for (myTurnIndex in isTurn) {
                            if (myTurnIndex == session.my_seat) {
                                actionStringResId = R.string.plato_your_turn
                                break
                            }
                        }
                    }
                }
                bindInvitationInfo(
                    holder,
                    message,
                    actionStringResId,
                    true
                )
                hideGameSessionData = false
            }
        } else {
            hideGameSessionData = false
        }

        bindGameMessageStatus(
            message,
            holder
        )
        if (hideGameSessionData) {
            holder.hideAvatar()
        } else {
            bindSenderAvatar(
                message,
                pos,
                holder,
                holder.userPicture
            )
        }
        bindDateHeader(
            message,
            pos,
            holder
        )
        // The click casts to GameMessage, so every message routed to code 1 must be one.
        holder.contentContainer.setOnClickListener {
            listener.onGameClick(
                message as GameMessage
            )
        }
    }

    /**
     * Decides whether a row shows the sender's name and avatar. It returns true at position 0,
     * after a day change, when the sender differs from the previous message, when the previous
     * message is a GameMessage, or at the new-messages position. For the same sender it also
     * returns true after one of the listed system types, or when this message is MATCH_MADE. Only
     * a same-sender follow-up to an ordinary message returns false.
     */
    fun needsSenderHeader(
        message: Message,
        rPos: Int,
    ): Boolean {
        if (rPos == 0) {
            return true
        }

        // Reads the previous message, so rPos must be this message's index in messages.
        with(messages[rPos - 1]) {
            // isSameDate returns true on a day change, so this branch fires when the two messages
            // fall on different days.
            if (isSameDate(
                    message,
                    this
                )
            ) {
                return true
            }

            // The ids are compared through safe calls, so two messages that both lack an
            // individual count as the same sender.
            if (message.individual
                ?.id == individual
                    ?.id && this !is GameMessage && !isNewMessagePosition(
                    rPos
                )
            ) {
                when (type) {
                    Message.Type.FRIEND_INVITATION -> {
                        return true
                    }
                    Message.Type.FRIEND_INVITATION_RESPONSE -> {
                        return true
                    }
                    Message.Type.USER_PROFILE_UPDATE -> {
                        return true
                    }
                    Message.Type.GROUP_PROFILE_UPDATE -> {
                        return true
                    }
                    Message.Type.STATS_UPDATE -> {
                        return true
                    }
                    Message.Type.GROUP_INVITATION -> {
                        return true
                    }
                    Message.Type.GROUP_INVITATION_RESPONSE -> {
                        return true
                    }
                    Message.Type.GROUP_MEMBER_TYPE_CHANGE -> return true
                    Message.Type.MATCH_MADE -> {
                        return true
                    }
                    else -> {}
                }
            } else {
                return true
            }

            if (message.type == Message.Type.MATCH_MADE) {
                return true
            }

            return false
        }
    }

    /**
     * Binds code 2. Only moves, invitations, invitation responses and match-made messages fill the
     * game info. Other messages still get status, avatar, date and the click, which casts to
     * GameMessage. Moves here pass false, so their action label never gets the pill style.
     */
    fun bindFriendInvitationHolder(
        pos: Int,
        holder: GameToFriendHolder,
        message: Message,
    ) {
        holder.applyEffects(
            UserEffectsCollection.getDisplayStyle(
                message.individual
            )
        )
        when (message) {
            is MoveMessage -> bindMoveInfo(
                holder,
                message,
                false
            )

            is PSessionInvitationMessage -> bindPSessionTitle(
                holder,
                message
            )

            is PSessionInvitationResponseMessage -> bindInvitationInfo(
                holder,
                message,
                R.string.plato_go_to_game,
                false
            )

            is MatchMadeMessage -> bindInvitationInfo(
                holder,
                message,
                R.string.plato_match_made,
                true
            )
        }
        // Shows the delivery status next to the game info.
        holder.updateStatus(
            message.status
        )
        bindGameMessageStatus(
            message,
            holder
        )
        bindSenderAvatar(
            message,
            pos,
            holder,
            holder.userPicture
        )
        bindDateHeader(
            message,
            pos,
            holder
        )
        holder.contentContainer.setOnClickListener {
            listener.onGameClick(
                message as GameMessage
            )
        }
    }

    /**
     * Formats the message's createdTime through DateFormatter.formatDate.
     */
    fun formatTimestamp(message: Message): String =
        DateFormatter.formatDate(
            message.createdTime
        )

    /**
     * Binds codes 3 and 4, which getItemViewType assigns only to PSESSION_INVITATION_RESPONSE, so
     * the cast below matches. isToMe is true for code 3.
     */
    fun bindDeclinedGameHolder(
        pos: Int,
        holder: DeclinedGameHolder,
        message: Message,
        isToMe: Boolean,
    ) {
        holder.timeText.text = formatTimestamp(
            message
        )

        // A missing session is reported, and the dice picture gets a null game type.
        val gameType: GameType? = when (val session = (message as PSessionInvitationResponseMessage).pSession) {
            null -> {
                reportMissingSession(
                    message
                )
                null
            }
            else -> session.gameType
        }
        PlayerPictures.setDicePicture(
            holder.gamePicture,
            gameType
        )

        // Only the outgoing variant, code 4, shows the message status.
        if (!isToMe) {
            holder.setStatus(
                message.status
            )
        }
        holder.applyEffects(
            UserEffectsCollection.getDisplayStyle(
                message.individual
            )
        )
        bindSenderAvatar(
            message,
            pos,
            holder,
            holder.userPicture
        )
        bindDateHeader(
            message,
            pos,
            holder
        )
    }

    /**
     * Binds code 5. With no session it only reports the message and requests the session, and
     * binds no views.
     */
    fun bindGameOverHolder(
        pos: Int,
        holder: GameOverHolder,
        message: GameMessage,
    ) {
        when (val session = message.pSession) {
            null -> {
                reportMissingSession(
                    message
                )
            }
            else -> {
                PlayerPictures.setGamePicture(
                    holder.gameImageView,
                    session.gameType
                )
                holder.resultView.text = session.text
                holder.openButton
                    .setOnClickListener {
                        listener.onGameClick(
                            message
                        )
                    }

                val hasNoindividual = Addressee.isGroup(
                    message.addressee
                )
                // Rematch is offered only outside group conversations and only when the user
                // created the game.
                val showRematch = !hasNoindividual && session.meCreatedGame
                holder.setRematchVisible(
                    showRematch
                )
                // The else branch installs an empty listener so a reused holder drops an earlier
                // rematch action.
                when (showRematch) {
                    true -> holder.rematchButton
                        .setOnClickListener {
                            listener.onGameRematch(
                                message
                            )
                        }
                    else -> holder.rematchButton
                        .setOnClickListener {}
                }

                // Passes the activity plus the text messages and session ids, which are rebuilt by
                // scanning the whole list on each bind.
                holder.bind(
                    listener.getMainActivity(),
                    message,
                    textMessages,
                    psessionIds
                )
                bindDateHeader(
                    message,
                    pos,
                    holder
                )
            }
        }
    }

    /**
     * Binds code 6, used for incoming invitations and for responses chosen by
     * Util.shouldShowInviteNotification. For such a response the avatar is hidden; otherwise the
     * sender avatar is bound.
     */
    fun bindGameInvitationHolder(
        pos: Int,
        holder: GameInvitationHolder,
        message: GameMessage,
    ) {
        holder.applyEffects(
            UserEffectsCollection.getDisplayStyle(
                message.individual
            )
        )
        bindPSessionTitle(
            holder,
            message
        )
        bindGameMessageStatus(
            message,
            holder
        )
        // The check is repeated with fromMe fixed to true, whatever the message status.
        if (message.type == Message.Type.PSESSION_INVITATION_RESPONSE) {
            if (Util.shouldShowInviteNotification(
                    true,
                    message as PSessionInvitationResponseMessage
                )
            ) {
                holder.hideAvatar()
            } else {
                bindSenderAvatar(
                    message,
                    pos,
                    holder,
                    holder.userPicture
                )
            }
        } else {
            bindSenderAvatar(
                message,
                pos,
                holder,
                holder.userPicture
            )
        }
        bindDateHeader(
            message,
            pos,
            holder
        )
        // Without a roomId, the game opens directly if its session exists and its game type is
        // supported; otherwise MessageManager.handleStaleGame handles it. With a roomId, the user
        // first joins that public group game, and onGameClick runs in the callback.
        holder.contentContainer.setOnClickListener {
            val sessionUuid = message.roomId
            if (sessionUuid == null) {
                val sessionOrNull = message.pSession
                val sessionIsStillValid = sessionOrNull != null && sessionOrNull.gameType.isSupported()
                if (sessionIsStillValid) {
                    listener.onGameClick(
                        message
                    )
                } else {
                    MessageManager.handleStaleGame(
                        message,
                        true
                    )
                }
            } else {
                // The activity is passed inside a WeakReference, so the join request holds no
                // strong reference to it.
                GroupManager.sendJoinPublicGroupGame(
                    WeakReference(
                        listener.getMainActivity()
                    ),
                    message.pSessionId,
                    sessionUuid
                ) {
                    listener.onGameClick(
                        message
                    )
                }
            }
        }
    }

    /**
     * message.privateGroup must be non-null, since it is asserted with !! both here and in the
     * click handler. The group name comes from a Realm opened only for this lookup and closed by
     * use. An unknown group gives an empty name.
     */
    fun bindPrivateGroupInvitationHolder(
        rPos: Int,
        holder: InvitationHolder,
        message: PrivateGroupInviteMessage,
    ) {
        with(holder.itemView) {
            val groupId = message.privateGroup!!.id
            val workText = context.getString(
                R.string.plato_added_you_to_a_group,
                Util.getAddresseeName(
                    message.addressee,
                    context
                )
                    .uppercase(
                        Locale.getDefault()
                    ),
                RealmData.openRealm()
                    .use {
                        GroupManager.findPrivateGroup(
                            it,
                            groupId.toString()
                        )
                    }
                    ?.name
                    .orEmpty()
                    .uppercase(
                        Locale.getDefault()
                    )
            )
            // The whole assembled string is uppercased once more before HTML parsing, including
            // any markup in the string resource.
            holder.setText(
                Util.fromHtml(
                    workText.uppercase(
                        Locale.getDefault()
                    )
                )
            )
        }

        // A null avatar view means only the sender name is bound.
        bindSenderAvatar(
            message,
            rPos,
            holder,
            null
        )
        bindDateHeader(
            message,
            rPos,
            holder
        )

        // Each tap responds once. The listener gets the group and the choice, the row is removed
        // from the adapter with notification, and both buttons lose their listeners, so further
        // taps on this holder send nothing.
        val onClick = { accept: Boolean ->
            listener.onPrivateGroupInvitationResponse(
                message.privateGroup!!,
                accept
            )
            removeMessage(
                message.localId
            )
            holder.acceptButton
                .setOnClickListener(null)
            holder.declineButton
                .setOnClickListener(null)
        }
        holder.acceptButton
            .setOnClickListener { onClick(true) }
        holder.declineButton
            .setOnClickListener { onClick(false) }
    }

    /**
     * Friend invitation variant of code 7. Unlike the group case, a response leaves the row and
     * its listeners in place.
     */
    fun bindInvitationHolder(
        rPos: Int,
        holder: InvitationHolder,
        message: Message,
    ) {
        with(holder.itemView) {
            val tx = Util.getAddresseeName(
                message.addressee,
                context
            )
                .uppercase(
                    Locale.getDefault()
                )
            val workText = context.getString(
                R.string.plato_added_you_as_a_friend,
                tx
            )
            holder.setText(
                Util.fromHtml(
                    workText
                )
            )
        }

        bindSenderAvatar(
            message,
            rPos,
            holder,
            null
        )
        bindDateHeader(
            message,
            rPos,
            holder
        )
        holder.acceptButton
            .setOnClickListener {
                listener.onFriendInvitationResponse(
                    message,
                    true
                )
            }
        holder.declineButton
            .setOnClickListener {
                listener.onFriendInvitationResponse(
                    message,
                    false
                )
            }
    }

    /**
     * Binds code 9, text whose status is not TO_ME. The text is shown as stored, with optional web
     * links, and the holder shows the status.
     */
    fun bindOutgoingTextHolder(
        rPos: Int,
        holder: TextMessageHolder,
        message: Message,
        text: String,
    ) {
        holder.applyEffects(
            UserEffectsCollection.getChatBubbleStyle(
                message.individual
            )
        )
        holder.getTimeText().text = formatTimestamp(
            message
        )
        holder.textView.text = text
        if (linkifyEnabled) {
            Linkify.addLinks(
                holder.textView,
                Linkify.WEB_URLS
            )
        }
        holder.updateStatus(
            message.status
        )

        // Only a failed message offers retry by tapping its time. The listener is cleared
        // otherwise, because holders are reused.
        if (message.status == Message.Status.ERROR) {
            holder.getTimeText()
                .setOnClickListener { listener.onMessageRetry(
                    message
                ) }
        } else {
            holder.getTimeText()
                .setOnClickListener(null)
        }

        bindSenderAvatar(
            message,
            rPos,
            holder,
            holder.getPictureView()
        )
        bindDateHeader(
            message,
            rPos,
            holder
        )
        setTextLongClickListener(
            holder,
            message,
            text
        )
    }

    /**
     * A long press on either the text or the whole row reports the message and its displayed text;
     * returning true consumes the event.
     */
    fun setTextLongClickListener(
        holder: TextMessageHolder,
        message: Message,
        text: String,
    ) {
        if (message is TextMessage) {
            val longClickListener = View.OnLongClickListener {
                listener.onTextLongClick(
                    message,
                    text
                )
                true
            }
            holder.textView
                .setOnLongClickListener(longClickListener)
            holder.itemView
                .setOnLongClickListener(longClickListener)
        } else {
            // A non-text message here is reported through ExceptionUtils and gets no long-click
            // listener.
            ExceptionUtils.reportError("Incorrect Adapter state: $message cannot be casted to App.TextMessage")
        }
    }

    /**
     * Binds code 14. Each type builds its own line of text. Types without a branch leave the
     * holder's text unchanged, and only the date header is updated.
     */
    fun bindSystemHolder(
        pos: Int,
        holder: SystemMessageHolder,
        message: Message,
    ) {
        with(holder.itemView) {
            when (message.type) {
                Message.Type.FRIEND_INVITATION_RESPONSE -> {
                    val accepted = (message as FriendInvitationResponseMessage).accepted
                    val tx = Util.getAddresseeName(
                        message.addressee,
                        context
                    )
                        .uppercase(
                            Locale.getDefault()
                        )
                    // Accepted and declined responses use different string resources with the same
                    // name argument.
                    val id = if (accepted) {
                        R.string.plato_added_as_a_friend
                    } else {
                        R.string.plato_declined_as_a_friend
                    }
                    val workText = context.getString(
                        id,
                        tx
                    )
                    holder.setText(
                        Util.fromHtml(
                            workText
                        )
                    )
                }

                Message.Type.FRIEND_INVITATION -> {
                    holder.setTextResource(R.string.Friend_invitation_sent)
                }

                Message.Type.USER_PROFILE_UPDATE -> {
                    // Falls back to the addressee when the message has no individual.
                    val individual = message.individual ?: message.addressee
                    val tx = Util.getAddresseeName(individual, context)
                        .uppercase(Locale.getDefault())
                    val workText = context.getString(R.string.plato_player_profile_updated, tx)
                    holder.setText(
                        Util.fromHtml(workText)
                    )
                }

                Message.Type.GROUP_PROFILE_UPDATE -> {
                    holder.setText(context.getString(R.string.plato_group_profile_updated))
                }

                Message.Type.STATS_UPDATE -> {
                    holder.setText(context.getString(R.string.plato_game_cancelled))
                }

                Message.Type.GROUP_MEMBER_TYPE_CHANGE -> {
                    val workText = Util.fromHtml(
                        Util.formatMemberChange(
                            message as GroupMemberTypeChangeMessage,
                            context,
                            false
                        )
                    )
                    holder.setText(workText)
                }

                // The local val shadows the parameter with the cast type.
                Message.Type.PRIVATE_GROUP_ROLE_CHANGE -> {
                    val message = message as PrivateGroupRoleChangeMessage
                    // getIsRoleUpgrade selects promotion or demotion wording, and the new role's
                    // label comes from its string resource id.
                    val id =
                        if (message.getIsRoleUpgrade()) R.string.private_group_promotion_message_android else R.string.private_group_demotion_message_android
                    val agentString = message.agentName
                    val fromString = message.affectedName
                    val roleString = context.getString(
                        message.newRole
                            .nameResId
                    )

                    val workText = context.getString(
                        id,
                        agentString,
                        fromString,
                        roleString
                    )
                    // uppercase() without an argument is locale-independent, unlike the
                    // Locale.getDefault() calls elsewhere in this class.
                    holder.setText(
                        Util.fromHtml(
                            workText.uppercase()
                        )
                    )
                }

                Message.Type.PRIVATE_GROUP_JOIN -> {
                    val message = message as PrivateGroupJoinMessage
                    val agentString = message.agentName
                    val fromString = message.joinedName

                    // A null or blank agent means the member joined on their own; otherwise the
                    // wording names the agent who invited them.
                    val workText = if (agentString.isNullOrBlank()) {
                        context.getString(R.string.private_group_join_message, fromString)
                    } else {
                        context.getString(R.string.invited_to_the_group, agentString, fromString)
                    }
                    holder.setText(
                        Util.fromHtml(
                            workText.uppercase(
                                Locale.getDefault()
                            )
                        )
                    )

                    // A missing joined name triggers a request for that member;
                    // setIndividualUpdate later writes the name and rebinds the row.
                    if (fromString == null) {
                        requestIndividualById(
                            message.affectedId
                        )
                    }
                }

                else -> {
                }
            }
        }

        bindDateHeader(
            message,
            pos,
            holder
        )
    }

    /**
     * Binds code 15. No content is set; the date header shows at position 0 and is hidden
     * everywhere else.
     */
    fun bindBaseHolder(
        pos: Int,
        holder: BaseMessageHolder,
        message: Message,
    ) {
        if (pos == 0) {
            bindDateHeader(
                message,
                pos,
                holder
            )
        } else {
            holder.setDateVisible(false)
        }
    }

    /**
     * Binds codes 10 and 11; only the sender and the date header are set here.
     */
    fun bindRichContentHolder(
        pos: Int,
        holder: RichContentHolder,
        message: RichContentMessage,
    ) {
        bindSenderAvatar(
            message,
            pos,
            holder,
            holder.pictureView
        )
        bindDateHeader(
            message,
            pos,
            holder
        )
    }

    /**
     * Binds codes 12 and 13. The SKU is looked up by id and may be null, in which case a tap does
     * nothing and the picture call gets a null image token.
     */
    fun bindGiftHolder(
        pos: Int,
        holder: GiftHolder,
        message: AcquiredItemMessage,
    ) {
        val catalogItem = Catalog.findSkuById(
            message.itemSkuId
        )
        // The lookup result is captured once per bind, so the click uses the SKU found at bind
        // time.
        holder.container
            .setOnClickListener {
                catalogItem?.let {
                    listener.onCatalogItemClick(
                        it
                    )
                }
            }

        PlayerPictures.setSkuPicture(
            holder.image,
            catalogItem?.itemImageToken,
            message.itemSkuId
        ) { imageInfo ->
            if (imageInfo != null) {
                // Sets the aspect ratio from the loaded image as width divided by height in
                // floating point; a 300 by 200 image gives 1.5, where integer division would give
                // 1.
                holder.image
                    .setAspectRatio(
                        imageInfo.width / (imageInfo.height.toFloat())
                    )
            }
        }

        // The message builds its own description from the view's resources.
        holder.description
            .text = message.describe(
            holder.itemView.resources
        )
        bindSenderAvatar(
            message,
            pos,
            holder,
            holder.avatar
        )
        bindDateHeader(
            message,
            pos,
            holder
        )
    }

    /**
     * Fills the game title, action label, picture and time for invitation responses and match-made
     * messages; the message must be a GameMessage. The string from textResId goes to subtitleView,
     * and the computed title goes to titleView.
     */
    fun bindInvitationInfo(
        viewHolder: GameMessageHolder,
        message: Message,
        @StringRes textResId: Int,
        actionEnabled: Boolean,
    ) {
        message as GameMessage
        val subtitle: String
        var session = message.pSession
        var messageStatus: GameType? = null
        if (session != null) {
            messageStatus = session.gameType
            // A match-made label uses the game title with its pool; every other label uses the
            // accepted-invitation title.
            subtitle = if (textResId == R.string.plato_match_made) {
                Util.getGameTitleWithPool(
                    messageStatus,
                    session
                )
            } else {
                Util.getInvitationAcceptedTitle(
                    messageStatus,
                    viewHolder.itemView.context
                )
            }
        } else {
            // Without a session, the title falls back to game-started and the session is requested
            // again.
            subtitle = viewHolder.itemView.context.getString(R.string.plato_game_started)
            reportMissingSession(
                message
            )
        }

        viewHolder.applyEffects(
            UserEffectsCollection.getDisplayStyle(
                message.individual
            )
        )
        val inviteText = viewHolder.itemView.context.getString(textResId)

        PlayerPictures.setDicePicture(
            viewHolder.gamePicture,
            messageStatus
        )
        viewHolder.titleView.text = subtitle
        viewHolder.subtitleView.text = inviteText
        viewHolder.timeView.text = formatTimestamp(
            message
        )
        // actionEnabled decides whether the action label gets the green pill style or a reset
        // style.
        setTextViewVisible(
            viewHolder.subtitleView,
            actionEnabled
        )
    }

    /**
     * Fills the row from Util.getSessionLabels, whose first entry becomes the title and whose
     * second becomes the action label. The pill style appears only when the action is non-empty
     * and needsAction is true. A missing session is reported after the views are set.
     */
    fun bindMoveInfo(
        viewHolder: GameMessageHolder,
        message: Message,
        needsAction: Boolean,
    ) {
        message as MoveMessage
        val session = message.pSession
        val arr: Array<String> = Util.getSessionLabels(
            session,
            viewHolder.itemView.context
        )
        var workLastMove = arr[0]
        var workActionValue = arr[1]
        // A move with null data always gets the go-to-game action.
        if (message.data == null) {
            workActionValue = viewHolder.itemView.context.getString(R.string.plato_go_to_game)
        }

        PlayerPictures.setDicePicture(
            viewHolder.gamePicture,
            session?.gameType
        )
        viewHolder.titleView.text = workLastMove
        viewHolder.subtitleView.text = workActionValue
        viewHolder.timeView.text = formatTimestamp(
            message
        )
        setTextViewVisible(
            viewHolder.subtitleView,
            !TextUtils.isEmpty(
                workActionValue
            ) && needsAction
        )

        if (session == null) {
            reportMissingSession(
                message as GameMessage
            )
        }
    }

    /**
     * The title wraps the game's localized title in the invitation string and is empty when the
     * session is missing. The action line is hidden when Util.getStatusText gives empty text.
     */
    fun bindPSessionTitle(
        viewHolder: GameMessageHolder,
        psessionInvitation: GameMessage,
    ) {
        var userAddTitle = ""
        var actionValue = ""
        var messageStatus: GameType? = null

        val session = psessionInvitation.pSession
        if (session != null) {
            messageStatus = session.gameType
            userAddTitle = messageStatus.localeData.title
            actionValue = Util.getStatusText(
                session,
                viewHolder.itemView.context
            )
        } else {
            reportMissingSession(
                psessionInvitation
            )
        }

        PlayerPictures.setDicePicture(
            viewHolder.gamePicture,
            messageStatus
        )

        viewHolder.titleView.text = viewHolder.itemView.context.getString(
            R.string.plato_invitation_title,
            userAddTitle
        )

        if (TextUtils.isEmpty(
                actionValue
            )
        ) {
            viewHolder.subtitleView.visibility = View.GONE
        } else {
            viewHolder.subtitleView.visibility = View.VISIBLE
            viewHolder.subtitleView.text = actionValue
        }

        viewHolder.timeView.text = formatTimestamp(
            psessionInvitation
        )
    }

    /**
     * Changes only the style, not the visibility: true applies the green pill, and false resets
     * the text style with -1.
     */
    fun setTextViewVisible(
        textView: TextView,
        visible: Boolean,
    ) {
        if (visible) {
            Util.styleGreenPill(
                textView
            )
        } else {
            Util.resetTextStyle(
                textView,
                -1
            )
        }
    }

    /**
     * Binds the sender name and avatar when needsSenderHeader is true, and hides them otherwise.
     * With an avatar view it also picks the report source and shows a picture: a known individual
     * gets a picture and a profile card; a null individual with a status other than TO_ME gets the
     * user's own picture; any other row gets the addressee's picture.
     */
    fun bindSenderAvatar(
        message: Message,
        rPos: Int,
        baseHolder: BaseMessageHolder,
        avatar: SimpleDraweeView?,
    ) {
        if (needsSenderHeader(
                message,
                rPos
            )
        ) {
            val individual: Individual? = message.individual
            // A null individual gets no name text and the default color.
            if (individual == null) {
                baseHolder.bindName(
                    null,
                    defaultColor
                ) {}
            } else {
                baseHolder.bindName(individual.displayName, listener.getSenderColor(individual)) { layout ->
                    layout.setCollection(
                        individual.effects
                    )
                }
            }

            avatar?.let {
                val isPublicGroup = message.addressee is PublicGroup
                val isRoomsChat =
                    isPublicGroup || message.roomId != null || message.addressee is PrivateGroup

                // Order matters. The official account gets its icon and skips everything else.
                // Rooms chats come next, then other groups, split by whether the session has an
                // mm_pool_id. Only when no earlier branch matched is the addressee cast to
                // Individual and checked against the friends stored in Realm.
                val fromWhere: ReportUserPoster.From = when {
                    App.officialAccount == message.addressee -> {
                        it.setImageResource(
                            R.drawable.plato_official_icon
                        )
                        return@let
                    }
                    isRoomsChat -> ReportUserPoster.From.ROOMS_CHAT
                    message.addressee is Group -> {
                        val isMatchmakingGroup = ((message as? GameMessage)
                            ?.pSession?.mm_pool_id != null)
                        if (isMatchmakingGroup) {
                            ReportUserPoster.From.MATCH_MADE_GAMES
                        } else {
                            ReportUserPoster.From.PRIVATE_GROUP_CHAT
                        }
                    }
                    FriendUtils.isFriendInRealm(
                        listener.getRealm(),
                        message.addressee as Individual
                    ) -> ReportUserPoster.From.ONE_TO_ONE_CHAT
                    else -> ReportUserPoster.From.MATCH_MADE_GAMES
                }

                when {
                    individual != null -> {
                        // An Individual without a name is requested from the network;
                        // setIndividualUpdate later rebinds the rows that show it.
                        if (individual.name == null) {
                            requestIndividual(
                                individual
                            )
                        }

                        PlayerPictures.setAddresseePicture(
                            it,
                            individual
                        )

                        // The report parameters are wrapped in a lambda, so session ids and text
                        // messages are collected only when it is invoked, not on every bind.
                        val data = {
                            val data = ReportUserPoster.Params().also { data ->
                                data.from = fromWhere
                                data.sessionIds = psessionIds
                                data.setMessages(
                                    textMessages
                                )
                                data.reportedName = individual.displayName
                            }

                            data
                        }

                        val profileDialog =
                            ProfileCardDialog.DialogValues(
                                individual,
                                null,
                                isRoomsChat,
                                null,
                                data
                            )

                        listener.showProfileCard(
                            it,
                            profileDialog
                        )
                    }
                    // With no individual and a status other than TO_ME, the row is the user's own,
                    // so the user's picture is shown without a profile card.
                    message.status != Message.Status.TO_ME -> {
                        PlayerPictures.setAddresseePicture(
                            it,
                            App.me
                        )
                    }
                    else -> {
                        PlayerPictures.setAddresseePicture(
                            it,
                            message.addressee
                        )
                        // Only an Individual addressee gets a profile card; any other addressee
                        // gets just its picture.
                        if (message.addressee is Individual) {
                            val data = {
                                val data = ReportUserPoster.Params().also { data ->
                                    data.from = fromWhere
                                    data.sessionIds = psessionIds
                                    data.setMessages(
                                        textMessages
                                    )
                                    data.reportedName = message.addressee.displayName
                                }

                                data
                            }
                            val profile =
                                ProfileCardDialog.DialogValues(
                                    message.addressee as Individual,
                                    null,
                                    isRoomsChat,
                                    null,
                                    data
                                )
                            listener.showProfileCard(
                                it,
                                profile
                            )
                        }
                    }
                }
            }
        } else {
            baseHolder.hideSender()
        }
    }

    fun bindGameMessageStatus(
        message: Message,
        holder: GameMessageHolder,
    ) {
        // The sender line is set only for messages tied to a room. Otherwise it is hidden.
        if (message.roomId == null) {
            holder.tableNameView.visibility = View.GONE
            return
        }
        // Visibility is set in both branches because holders are reused.
        holder.tableNameView.visibility = View.VISIBLE
        holder.tableNameView.text = message.addressee.displayName
    }

    /**
     * Shows the header when isGroupedWithPrevious is true and hides it otherwise. At the
     * new-messages position, other than 0, the label reads new messages. Elsewhere it shows the
     * bold month and year followed by hour and minute. The header is toggled only when its current
     * state differs.
     */
    fun bindDateHeader(
        message: Message,
        pos: Int,
        holder: BaseMessageHolder,
    ) {
        val context = holder.itemView.context
        if (isGroupedWithPrevious(
                message,
                pos
            )
        ) {
            // Position 0 always gets the date, even when it is also the marker position.
            if (isNewMessagePosition(pos) && pos != 0) {
                val workText = Util.fromHtml(
                    context.getString(R.string.plato_new_messages)
                )
                holder.setDateText(workText)
                holder.setDateVisible(true)
            } else {
                val date = DateFormatter.formatMonthYear(
                    message.createdTime
                )
                    .uppercase(Locale.getDefault())
                val time = DateFormatter.formatHourMinute(
                    message.createdTime
                )
                    .uppercase(Locale.getDefault())

                val workText = Util.fromHtml("<b>$date</b>, $time")
                holder.setDateText(workText)
            }

            // In the date branch, setDateVisible(true) runs only when the header was hidden.
            if (!holder.isHeaderVisible) {
                holder.setHeaderVisible(true)
                holder.setDateVisible(true)
            }
        } else if (holder.isHeaderVisible) {
            holder.setHeaderVisible(false)
            holder.setDateVisible(false)
        }
    }

    /**
     * True when DateFormatter.isDifferentDay reports a day change between the two timestamps.
     */
    fun isSameDate(
        message: Message,
        previous: Message,
    ) = DateFormatter.isDifferentDay(
        message.createdTime,
        previous.createdTime
    )

    /**
     * True when a date header is due: at position 0, at the new-messages position, or when the day
     * changes from the previous message. Position 0 is checked first, so messages[rPos - 1] is
     * never read with rPos 0.
     */
    fun isGroupedWithPrevious(
        message: Message,
        rPos: Int,
    ) = rPos == 0 || isNewMessagePosition(
        rPos
    ) || isSameDate(
        message,
        messages[rPos - 1]
    )

    /**
     * True when the session exists, has a players value and has isFinished true; getItemViewType
     * sends such game messages to code 5. A null session gives false.
     */
    fun hasActiveSession(message: GameMessage) = message.pSession
        ?.players != null && message.pSession
        ?.isFinished == true

    /**
     * With maxPlayers 3 and 20 items, position 17 is the marker; maxPlayers 0 disables it. The
     * marker moves as items are added, because itemCount changes.
     */
    fun isNewMessagePosition(rPos: Int) = maxPlayers > 0 && rPos == itemCount - maxPlayers

    companion object {
        /**
         * A color resource id, not a resolved color value.
         */
        val defaultColor = R.color.plato_gray_text

        /**
         * Logs a warning and requests the session by id, so a later refreshPSession can update the
         * row.
         */
        fun reportMissingSession(
            message: GameMessage,
        ) {
            val text = "Missing pSession for message: $message"
            LogDispatcher.logWarning(
                text,
                "error"
            )
            NetworkUtils.fetchPSession(
                message.pSessionId
            )
        }
    }

    /**
     * Sends an addressee update request for this Individual.
     */
    fun requestIndividual(individual: Individual) {
        Network.sendAddresseeUpdate(individual)
    }

    /**
     * Wraps the id in a new Individual so the same request can be sent when only the id is known.
     */
    fun requestIndividualById(individualId: UUID) {
        Network.sendAddresseeUpdate(
            Individual(individualId)
        )
    }

    /**
     * Compares the snapshot from replaceMessages with the live list. The snapshot copies
     * references, so a message present in both lists is the same object in each.
     */
    inner class DiffCallback(
        private val newMessageList: List<Message>,
        private val oldMessageList: List<Message>,
    ) : DiffUtil.Callback() {

        override fun getOldListSize() = oldMessageList.size

        override fun getNewListSize() = newMessageList.size

        override fun areItemsTheSame(
            oldItemPosition: Int,
            newItemPosition: Int,
        ) = oldMessageList[oldItemPosition].localId == newMessageList[newItemPosition].localId

        /**
         * Contents compare with equals, so a message that is the same object on both sides always
         * compares as unchanged.
         */
        override fun areContentsTheSame(
            oldItemPosition: Int,
            newItemPosition: Int,
        ) = oldMessageList[oldItemPosition] == newMessageList[newItemPosition]
    }
}
