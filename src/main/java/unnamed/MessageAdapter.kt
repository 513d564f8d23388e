/*
 * Backs a RecyclerView with an ordered list of chat text messages, picking one of two layouts by
 * whether a message is incoming. Messages join at the end through addMessage or at the front
 * through prependMessages, and updateStatus and removeMessage find them by local id before
 * notifying that position. The companion bind fills a row, showing a sender header only when
 * shouldShowHeader reports a change; isHidden makes the adapter report zero items without clearing
 * the list.
 */
package unnamed

import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.iap.UserEffectsCollection
import com.belberix.messages.Message
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

/**
 * @param onMessageClick called when a message is tapped.
 */
class MessageAdapter(
    private val onMessageClick: ResultProvider<Unit>
) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    /**
     * Held oldest first: older pages go in at index 0, new ones at the end, and firstTimestamp
     * reads index 0. Changing it directly sends no notification.
     */
    val textMessages = ArrayList<ChatTextMessage>()

    /**
     * While hidden, the adapter reports no items.
     */
    var isHidden: Boolean = false
        set(value) {
            field = value
            // A full refresh is needed because the count jumps between zero and the list size at
            // once.
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return if (isHidden) 0 else textMessages.size
    }

    override fun getItemViewType(pos: Int): Int {
        var vt = VT_MESSAGE_FROM_ME
        // Incoming messages get VT_INCOMING and the rest VT_MESSAGE_FROM_ME; onCreateViewHolder
        // maps these to the two layouts.
        when (textMessages[pos].isIncoming()) {
            true -> vt = VT_INCOMING
            false -> vt = VT_MESSAGE_FROM_ME
        }
        return vt
    }
    /**
     * @return timestamp of the earliest message in the list. This timestamp can be used to load more messages.
     */
    val firstTimestamp: Long
        get() = if (textMessages.isEmpty()) Long.MAX_VALUE else textMessages[0].localId

    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): MessageViewHolder {
        val layoutResId = if (itemType == VT_INCOMING) R.layout.item_game_message_to_me else R.layout.item_game_message_from_me

        val vh = MessageViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false))
        vh.itemView.setOnClickListener { onMessageClick.produce() }

        return vh
    }

    fun notifyOwnMessagesChanged() {
        for ((i, msg) in textMessages.withIndex()) {
            // Any status other than TO_ME marks a message as the user's own, so only those rows
            // are redrawn.
            if (msg.status !== Message.Status.TO_ME) {
                notifyItemChanged(i)
            }
        }
    }

    fun updateStatus(timestamp: Long, status: Message.Status) {
        // The timestamp argument is matched against each message's localId; -1 means not found and
        // the call does nothing.
        val pos = Message.findIndexByLocalId(timestamp, textMessages)
        if (pos != -1) {
            textMessages[pos].status = status
            notifyItemChanged(pos)
        }
    }

    fun addMessage(message: ChatTextMessage) {
        textMessages.add(message)
        // While hidden the adapter reports zero items, so announcing an insert then would disagree
        // with getItemCount.
        if (!isHidden) notifyItemInserted(textMessages.size - 1)
    }

    /**
     * @param olderMessages earlier messages to put before the current ones
     */
    fun prependMessages(olderMessages: List<ChatTextMessage>) {
        textMessages.addAll(0, olderMessages)
        notifyItemRangeInserted(0, olderMessages.size)
    }

    fun removeMessage(timestamp: Long) {
        val pos = Message.findIndexByLocalId(timestamp, textMessages)
        if (pos != -1) {
            textMessages.removeAt(pos)
            notifyItemRemoved(pos)
        }
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val msg = textMessages[position]
        bind(holder, msg, shouldShowHeader(textMessages[position], position))
    }

    /**
     * Determine whether we need to show the sender's name and picture above the message.
     */
    fun shouldShowHeader(message: Message, position: Int): Boolean {
        // The first row has no predecessor to compare, so it always gets a header.
        if (position == 0) {
            return true
        }
        val prevMessage = textMessages[position - 1]
        val shouldShowHeader: Boolean
        // True when direction flips between the two messages, e.g. previous own and current
        // incoming; two incoming in a row give false.
        shouldShowHeader = (message.isIncoming() && !prevMessage.isIncoming()) ||
            (prevMessage.isIncoming() && !message.isIncoming())

        // A message with an individual ignores direction and gets a header whenever its individual
        // differs from the previous one, including when the previous has none.
        return (if (message.individual != null) message.individual != prevMessage.individual else shouldShowHeader)
    }

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val senderPictureView: SimpleDraweeView = itemView.findViewById<View>(R.id.sender_picture_image_view) as SimpleDraweeView

        val senderUsernameView: TextView = itemView.findViewById<View>(R.id.sender_username_text_view) as TextView

        val messageTextView: TextView = itemView.findViewById<View>(R.id.message_text_view) as TextView

        /**
         * Read as nullable: when the inflated layout lacks this id the cast yields null, and bind
         * then skips the status icon and its tint.
         */
        val statusImageView: ImageView? = itemView.findViewById<View>(R.id.message_status_image_view) as ImageView?

        val userEffectsLayout: UserEffectsLayout = itemView.findViewById<View>(R.id.user_effects_layout) as UserEffectsLayout

        init {
            senderUsernameView.typeface = MainActivity.Fonts.boldFont
            messageTextView.typeface = MainActivity.Fonts.regularFont
            senderUsernameView.typeface = MainActivity.Fonts.boldFont
        }

        fun bindSender(individual: Individual?, showHeader: Boolean) {
            // Effects are hidden first so a recycled holder never keeps a previous sender's
            // effects.
            userEffectsLayout.hideEffects()

            if (!showHeader || individual == null)
                return
            // Null or empty text counts as empty; bind has just set safeName here, so effects
            // appear only for a sender with a non-empty name.
            if (senderUsernameView.text?.isEmpty() != false)
                return
            userEffectsLayout.setCollection(individual.effects)

        }

    }

    companion object {

        private const val VT_INCOMING = 0
        private const val VT_MESSAGE_FROM_ME = 1

        /**
         * Binds the message to the holder's views.
         */
        fun bind(holder: MessageViewHolder, message: ChatTextMessage, shouldShowHeader: Boolean) {
            val context = holder.itemView.context
            // Only incoming text goes through Util.processText; the user's own text is shown raw.
            val messageTxt = if (message.isIncoming()) Util.processText(message.rawText, context) else message.rawText
            holder.messageTextView.text = messageTxt

            if (!Addressee.isPublic(message.addressee)) {
                Linkify.addLinks(holder.messageTextView, Linkify.WEB_URLS)
            }

            if (holder.statusImageView != null) {
                UiUtils.setStatusIcon(holder.statusImageView, message.status)
            }

            if (shouldShowHeader) {
                holder.senderPictureView.visibility = View.VISIBLE
                val individual = message.individual
                // Without an individual the picture comes from the addressee and no name line is
                // shown.
                if (individual == null) {
                    PlayerPictures.setAddresseePicture(holder.senderPictureView, message.addressee)
                    holder.senderUsernameView.visibility = View.GONE
                } else {
                    PlayerPictures.setAddresseePicture(holder.senderPictureView, message.individual)
                    holder.senderUsernameView.text = individual.safeName
                    holder.senderUsernameView.visibility = View.VISIBLE
                }
            } else {
                holder.senderPictureView.visibility = View.GONE
                holder.senderUsernameView.visibility = View.GONE
            }

            // The individual may be null here; the returned style sets the bubble, text, link and
            // status-icon colors.
            val style = UserEffectsCollection.getChatBubbleStyle(message.individual)

            style.applyTo(holder.messageTextView)
            holder.messageTextView.setTextColor(style.messageColor)
            holder.messageTextView.setLinkTextColor(style.linkColor)

            if (holder.statusImageView != null) {
                holder.statusImageView.setColorFilter(style.statusColor)
            }

            // Called last because it checks the username text set above.
            holder.bindSender(message.individual, shouldShowHeader)
        }
    }
}
