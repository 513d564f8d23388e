/*
 * Shows a list of existing game sessions split into two groups, each under its own header row. The
 * constructor sorts the given sessions into those with no mm_pool_id and those with one. It then
 * builds one flat items list that mixes Int header markers (string resource ids) with App.PSession
 * rows. getItemViewType picks a layout from each item's runtime type, onCreateViewHolder inflates
 * the matching holder, and onBindViewHolder routes to bindHeader or bindGame. A tap on a game row
 * passes the session at that row's current position to the listener.
 */
package unnamed

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.messages.Message
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

class ConversationExistingGamesAdapter(pSessions: ArrayList<App.PSession>, listener: OnSessionClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds Int header markers and App.PSession rows in display order; it is filled once in init
     * and not changed afterwards.
     */
    private val items = mutableListOf<Any>()
    val listener: OnSessionClickListener
    /**
     * Counts shown in the header texts, kept apart because a header row stores only its string
     * resource id.
     */
    private val friendlyCount: Int
    private val poolCount: Int
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can inflate viewType
     * directly.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position] is Int) R.layout.item_conversation_header else R.layout.item_conversation_game
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) bindHeader(holder, position) else if (holder is GameViewHolder) bindGame(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == R.layout.item_conversation_header) {
            val header = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            HeaderViewHolder(header)
        } else {
            val game = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            GameViewHolder(game)
        }
    }

    inner class HeaderViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val headerView: TextView

        init {
            headerView = itemView.findViewById(R.id.conversation_game_header)
            headerView.typeface = MainActivity.Fonts.instance.boldFont
        }
    }

    inner class GameViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val imageView: SimpleDraweeView
        val titleView: TextView
        val subtitleView: TextView
        /**
         * Captured before any binding so bindGame can undo the dark gray set for MOVE rows when
         * this holder is reused for another session.
         */
        val defaultSubtitleColors: ColorStateList
        val joinView: TextView
        val timeView: TextView

        init {
            imageView = itemView.findViewById(R.id.conversation_game_image)
            titleView = itemView.findViewById(R.id.conversation_game_title)
            subtitleView = itemView.findViewById(R.id.conversation_game_subtitle)
            defaultSubtitleColors = subtitleView.textColors
            joinView = itemView.findViewById(R.id.conversation_game_join)
            timeView = itemView.findViewById(R.id.conversation_game_time)
            titleView.typeface = MainActivity.Fonts.instance.semiboldFont
            subtitleView.typeface = MainActivity.Fonts.instance.regularFont
            joinView.typeface = MainActivity.Fonts.instance.regularFont
            timeView.typeface = MainActivity.Fonts.instance.regularFont
        }
    }

    private fun bindHeader(holder: HeaderViewHolder, position: Int) {
        val headerView = holder.headerView
        val header: String?
        header = if (items[position] is Int && items[position] == Integer.valueOf(R.string.dialog_existing_games_conversation_friendly_header)) {
            holder.itemView.resources.getString(R.string.dialog_existing_games_conversation_friendly_header, friendlyCount)
        } else {
            holder.itemView.resources.getString(R.string.dialog_existing_games_conversation_pool_header, poolCount)
        }
        headerView.text = header
    }

    private fun bindGame(holder: GameViewHolder, position: Int) {
        val session = items[position] as App.PSession
        // Join visibility and subtitle color are reset first because a recycled holder may still
        // carry the state of a previous session; only the cases below that need them change them
        // again.
        holder.joinView.visibility = View.GONE
        holder.subtitleView.setTextColor(holder.defaultSubtitleColors)
        val lastMessage = session.message
        val type = lastMessage?.type
        val gameType = session.gameType
        // Null when there is no last message, which leaves the time text null in the cases that
        // set it.
        val time = if (lastMessage != null) DateFormatter.instance.formatHourMinute(lastMessage.createdTime) else null
        when (type) {
            Message.Type.PSESSION_INVITATION -> {
                val invitation = lastMessage as PSessionInvitationMessage
                PlayerPictures.setDicePicture(holder.imageView, gameType)
                holder.titleView.text = Util.getInvitationTitle(gameType, holder.itemView.context)
                holder.subtitleView.text = Util.getSessionSettingsText(session)
                holder.timeView.text = time
                // The join pill shows only for invitations whose status is TO_ME.
                if (invitation.status == Message.Status.TO_ME) {
                    Util.styleGreenPill(holder.joinView)
                    holder.joinView.visibility = View.VISIBLE
                }
            }
            Message.Type.PSESSION_INVITATION_RESPONSE -> {
                val response = lastMessage as AcceptanceMessage
                // Comparing with Boolean.TRUE makes a null isAcceptedValue count as not accepted;
                // only an accepted response fills in the picture, title, subtitle and time.
                if (java.lang.Boolean.TRUE == response.isAcceptedValue) {
                    PlayerPictures.setDicePicture(holder.imageView, gameType)
                    holder.titleView.text = Util.getGameTitleWithPool(gameType, session)
                    holder.subtitleView.text = holder.itemView.resources.getString(R.string.plato_go_to_game)
                    holder.timeView.text = time
                }
            }
            Message.Type.MOVE -> {
                // A MoveMessage with null data counts as game over, and its subtitle becomes the
                // go-to-game text instead of labels[1]; any other message type here is not game
                // over.
                val gameOver = if (lastMessage is MoveMessage) lastMessage.data == null else false
                val labels = Util.getSessionLabels(session, holder.itemView.context)
                PlayerPictures.setDicePicture(holder.imageView, gameType)
                holder.titleView.text = labels[0]
                val subtitle = if (gameOver) holder.itemView.resources.getString(R.string.plato_go_to_game) else labels[1]
                holder.subtitleView.text = subtitle
                holder.timeView.text = time
                // Moves not addressed TO_ME get a dark gray subtitle; the default colors restored
                // at the top of bindGame cover the TO_ME case.
                if (lastMessage?.status !== Message.Status.TO_ME) {
                    holder.subtitleView.setTextColor(MainActivity.Palette.instance.darkGrayColor)
                }
            }
            Message.Type.MATCH_MADE -> {
                PlayerPictures.setDicePicture(holder.imageView, gameType)
                holder.titleView.text = Util.getGameTitleWithPool(gameType, session)
                holder.subtitleView.text = holder.itemView.resources.getString(R.string.plato_match_made)
                holder.timeView.text = time
            }
            else -> if (lastMessage == null) {
                LogDispatcher.logWarning("Message is null", "error")
            } else if (type == null) {
                LogDispatcher.logWarning("MessageType is null", "error")
            } else {
                LogDispatcher.logWarning("Not a recognized App.Message.Type... $type", "info")
            }
        }
        // The position is read at click time through adapterPosition rather than taken from this
        // bind call, so the click follows the row if positions shift; the type check ignores
        // header items.
        holder.itemView.setOnClickListener {
            val item = items[holder.adapterPosition]
            if (item is App.PSession) listener.onSessionClick(item)
        }
    }

    interface OnSessionClickListener {
        fun onSessionClick(session: App.PSession?)
    }

    companion object {}

    /**
     * Example: 2 sessions without a pool id and 3 with one give items [friendly header, f1, f2,
     * pool header, p1, p2, p3], 7 rows in all. A group with no sessions gets no header, an empty
     * input gives an empty list, and each group keeps the input order.
     */
    init {
        val friendly = ArrayList<App.PSession>()
        val pooled = ArrayList<App.PSession>()
        for (session in pSessions) {
            if (session.mm_pool_id == null) friendly.add(session) else pooled.add(session)
        }
        friendlyCount = friendly.size
        poolCount = pooled.size
        if (friendly.size > 0) items.add(R.string.dialog_existing_games_conversation_friendly_header)
        items.addAll(friendly)
        if (pooled.size > 0) items.add(R.string.dialog_existing_games_conversation_pool_header)
        items.addAll(pooled)
        this.listener = listener
    }
}
