/*
 * Feeds a RecyclerView one flat list built from three sources: a preferred-language row at
 * position 0, then one row for each ranked session, then one row for each quick-match pool.
 * Position arithmetic, with the ranked offset equal to the session count plus one, maps each
 * adapter position back to its list and picks the view type, holder class and bind method. Taps go
 * out through AdapterListener or, for idle pools and the retry button, straight to
 * NetworkUtils.followPool. A single pool row can be refreshed through notifyPoolChanged, which
 * rebinds it with a payload that leaves its title and image untouched. Replacing the sessions
 * triggers a full refresh.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.game.type.GameTypeManager
import com.belberix.messages.Message
import com.belberix.network.NetworkUtils
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

/**
 * The adapter for the game hub and it's quick match pools.
 */
public class GameHubAdapter(
        private val poolsList: MutableList<Conversation>,
        /**
         * The ranked game (PSession) items, listed after the preferred language row and before the pools
         */
        private var rankedGames: List<App.PSession>,
        private val adapterListener: GameHubAdapter.AdapterListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Implemented by the host screen, which receives the taps that the adapter does not handle
     * itself.
     */
    public interface AdapterListener {

        public fun onPoolClick(pool: Conversation)

        public fun onSessionClick(session: App.PSession?)

        public fun onPreferredLanguageClick()
    }

    init {
        // Stable ids let RecyclerView match rows across refreshes, so getItemId must return the
        // same id for the same session, pool or header every time.
        this.setHasStableIds(true)
    }

    /**
     * The extra 1 is the preferred-language row. For example, 2 sessions and 3 pools give 6 rows:
     * position 0 is the header, positions 1 and 2 are sessions, and positions 3 to 5 are pools.
     */
    override fun getItemCount(): Int {
        return this.rankedGames.size + 1 + this.poolsList.size
    }

    override fun getItemId(position: Int): Long {
        if (position == 0) {
            // A fixed id for the single preferred-language row, which has no backing object.
            return 947168311L
        } else if (position < this.rankedGames.size + 1) {
            val pSession = this.rankedGames[position - 1]
            // The id comes from the session's own id rather than its position, so it stays the
            // same when rows shift.
            return pSession.sessionId.hashCode().toLong()
        } else {
            // Pools start after the header and all sessions. With 2 sessions, position 3 maps to
            // pool index 0.
            val pool = this.poolsList[position - this.rankedOffset]
            return pool.id.hashCode().toLong()
        }
    }

    /**
     * View types: 1 is the preferred-language row, 2 is a ranked session and 3 is a pool.
     * onCreateViewHolder and the full onBindViewHolder both switch on these same values.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 1
        } else if (position < this.rankedGames!!.size + 1) {
            return 2
        } else {
            return 3
        }
    }

    /**
     * Adapter position of the first pool row, which is also the count of rows placed before the
     * pools.
     */
    private val rankedOffset: Int
        private get() {
            return this.rankedGames!!.size + 1
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any?>) {
        // A non-empty payload on a pool row comes from notifyPoolChanged. Such a row gets a light
        // rebind in which only its state area is refreshed.
        if (!payloads!!.isEmpty() && this.getItemViewType(position) == 3) {
            val poolPosition = position - this.rankedOffset
            val pool = this.poolsList[poolPosition]
            // Passing false for showDetails keeps the current title and image, so the picture is
            // not set again on each state change.
            this.bindPool(holder as PoolViewHolder, pool, poolPosition == 0, false)
        } else {
            // Any other bind goes through RecyclerView's default, which delegates to the
            // two-argument onBindViewHolder below.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            return PreferredLanguageViewHolder(inflate(parent, R.layout.item_gamehub_preferred_language))
        } else if (viewType == 2) {
            return SessionViewHolder(inflate(parent, R.layout.item_gamehub_psession))
        } else if (viewType == 3) {
            return PoolViewHolder(inflate(parent, R.layout.item_gamehub_pool))
        }

        // Only the three types returned by getItemViewType can arrive here.
        throw IllegalArgumentException("Incorrect view type: " + viewType)
    }

    public fun setRankedGames(pSessions: List<App.PSession>) {
        this.rankedGames = pSessions
        // The number of sessions shifts the position of every pool row, so the whole list is
        // invalidated rather than single items.
        this.notifyDataSetChanged()
    }

    /**
     * Finds the pool by id with a linear scan. If the id is not in poolsList, nothing is notified.
     */
    public fun notifyPoolChanged(pool: Conversation) {
        var position = -1
        for ((index, match) in this.poolsList.withIndex()) {
            if (match.id == pool.id) {
                position = index
                break
            }
        }

        if (position > -1) {
            // The payload object only needs to be non-null so that the payload bind path is taken.
            // For example, with 2 sessions, the pool at index 1 is at position 4.
            this.notifyItemChanged(this.rankedOffset + position, Any())
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (this.getItemViewType(position)) {
            1 -> {
                this.bindPreferredLanguage(holder as PreferredLanguageViewHolder)
            }
            2 -> {
                // Only the first session shows the section title, which heads the sessions block.
                this.bindSession(holder as SessionViewHolder, this.rankedGames[position - 1], position - 1 == 0)
            }
            3 -> {
                val poolPosition = position - this.rankedOffset
                val pool = this.poolsList[poolPosition]
                // Only the first pool shows the section title.
                this.bindPool(holder as PoolViewHolder, pool, poolPosition == 0)
            }
        }
    }

    private fun bindPreferredLanguage(holder: GameHubAdapter.PreferredLanguageViewHolder) {
        // Reads the currently selected language on every bind, so a fresh bind shows any change
        // made elsewhere.
        val PreferredLanguage = LanguageRegistry.instance.getSelectedLanguage(holder.itemView.context)
        holder.preferredLanguageValueView.text = PreferredLanguage.displayedName
        holder.itemView.setOnClickListener(PreferredLanguageClickListener())
    }

    /**
     * Fills a session row according to the type of the session's latest message. MOVE and
     * STATS_UPDATE rows use computed labels, and MATCH_MADE rows use a fixed call to action.
     */
    private fun bindSession(holder: GameHubAdapter.SessionViewHolder, pSession: App.PSession, showSectionTitle: Boolean) {
        // 0 and 8 are the platform's View.VISIBLE and View.GONE values.
        holder.sectionTitleView.visibility = if (showSectionTitle) 0 else 8

        // Without a message, only the section title visibility is set for this holder.
        val me = pSession.message ?: return
        val type = me.type
        val context = holder.itemView.context

        if (type == Message.Type.MOVE || type == Message.Type.STATS_UPDATE) {
            val labels = Util.getSessionLabels(pSession, context)
            // getSessionLabels returns the title at index 0 and the call-to-action text at index
            // 1.
            val title = labels[0]
            var actionText = labels[1]
            // A MoveMessage with null data gets the generic go-to-game text in place of the
            // computed label.
            val hasEmptyMoveMessage = me is MoveMessage && (me as MoveMessage).data == null
            if (hasEmptyMoveMessage) {
                actionText = context.getString(R.string.plato_go_to_game)
            }

            // The pill turns blue in three cases: the message is addressed to the user and is not
            // a stats update, the move is empty, or the label already equals the go-to-game text.
            // Otherwise the text is reset to dark gray.
            val actionTextShowsBlue = me.status === Message.Status.TO_ME && type !== Message.Type.STATS_UPDATE ||
                    hasEmptyMoveMessage ||
                    context.getString(R.string.plato_go_to_game) == actionText

            if (actionTextShowsBlue) {
                Util.stylePillBlue(holder.callToActionView)
            } else {
                Util.resetTextStyle(holder.callToActionView, MainActivity.Palette.instance.darkGrayColor)
            }

            holder.titleView.text = title
            holder.bindActionText(actionText)
            PlayerPictures.setDicePicture(holder.gameImageView, pSession.type)
        } else if (type == Message.Type.MATCH_MADE) {

            val gameType = pSession.type
            // The title includes pool information, and the match-made call to action is always
            // blue.
            val title = Util.getGameTitleWithPool(gameType, pSession)

            PlayerPictures.setDicePicture(holder.gameImageView, gameType)

            holder.titleView.text = title
            val text = context.getString(R.string.plato_match_made)
            holder.bindActionText(text)
            Util.stylePillBlue(holder.callToActionView)
        }

        PlayerPictures.setAddresseePicture(holder.userImageView, me.addressee)
        // A new listener per bind captures this row's session, so a recycled holder never reports
        // the session it showed before.
        holder.itemView.setOnClickListener(SessionClickListener(pSession))
    }

    /**
     * @param showDetails
     *         set to false to leave the pool title and image as they are
     */
    private fun bindPool(holder: GameHubAdapter.PoolViewHolder, pool: Conversation, showSectionTitle: Boolean, showDetails: Boolean = true) {
        // Each branch below sets every state view to visible or gone because holders are recycled.
        // A view left unset would keep the state of a previously shown pool.
        holder.sectionTitleView.visibility = if (showSectionTitle) 0 else 8

        // May be null. The image fallback then resolves to null, and hasBoards falls back to false
        // below.
        val game = GameTypeManager.getLatestGameType(pool.gameTypeId)

        if (showDetails) {
            holder.poolTitleView.text = pool.title

            var imgUrl: String? = pool.iconUrl
            // An empty icon URL falls back to the game type's conversation image.
            if (pool.iconUrl.isEmpty()) {
                imgUrl = game?.uiData?.conversationImage
            }

            holder.poolImageView.setImageURI(imgUrl)
        }

        // Looks up a pending match-failed message for this pool by comparing poolIdText with the
        // pool id.
        val me: MatchFailedMessage? = App.pendingMessages.filterIsInstance<MatchFailedMessage>().find {
            it.poolIdText == pool.id
        }

        // Precedence is searching first, then match failed, then idle. An active pool therefore
        // never shows the failure buttons, even if a failed message is pending.
        if (pool.isActive()) {
            holder.matchFailButtonsContainer.visibility = View.GONE
            holder.poolDescriptionView.visibility = View.GONE
            holder.poolRatingTitleView.visibility = View.GONE
            holder.poolRatingValue.visibility = View.GONE

            holder.poolSearchLabel.visibility = View.VISIBLE
            holder.poolSearchLabel.setText(R.string.plato_searching_for_opponent)
            holder.poolSearchCancelButton.visibility = View.VISIBLE
            // The cancel button forwards to the listener's onPoolClick with this pool.
            holder.poolSearchCancelButton.setOnClickListener(object : View.OnClickListener {
                public override fun onClick(v: View) {
                    adapterListener.onPoolClick(pool)
                }
            })

            // Replaces any click listener left from an earlier binding of this holder, so a tap on
            // a searching row runs no pool action.
            holder.itemView.setOnClickListener(SearchingClickListener)
        } else if (me != null) {
            holder.poolSearchCancelButton.visibility = View.GONE
            holder.poolDescriptionView.visibility = View.GONE
            holder.poolRatingTitleView.visibility = View.GONE
            holder.poolRatingValue.visibility = View.GONE

            holder.poolSearchLabel.visibility = View.VISIBLE
            holder.poolSearchLabel.setText(R.string.plato_match_failed)
            holder.matchFailButtonsContainer.visibility = View.VISIBLE
            holder.matchFailRemoveButton.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Deletes the failed message and then asks for a payload rebind of
                            // this same row.
                            me.delete()
                            notifyPoolChanged(pool)
                        }
                    })
            holder.matchFailRetryButton.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            me.delete()
                            notifyPoolChanged(pool)
                            // Retry does the same as remove and then follows the pool again.
                            NetworkUtils.instance.followPool(pool)
                        }
                    })

            // Same purpose as SearchingClickListener: a tap on the row itself does nothing while
            // the failure buttons are shown.
            holder.itemView.setOnClickListener(MatchFailedClickListener)
        } else {
            holder.matchFailButtonsContainer.visibility = View.GONE

            holder.poolSearchLabel.visibility = View.GONE
            holder.poolSearchCancelButton.visibility = View.GONE

            // Pools whose game type has boards never show a rating. An unknown game type counts as
            // having no boards.
            val hasBoards = GameTypeManager.getLatestGameType(pool.gameTypeId)?.hasBoards() ?: false

            if ((pool.isRated) && !hasBoards) {
                var rating = pool.halfDollars
                // Int.MIN_VALUE is treated as no value and displayed as 1200. Any other value, for
                // example 1450, is shown as is and also picks the badge tint.
                if (rating == Int.MIN_VALUE) {
                    rating = 1200
                }
                holder.poolRatingValue.visibility = View.VISIBLE
                holder.poolRatingTitleView.visibility = View.VISIBLE
                holder.poolRatingValue.text = rating.toString()

                val background = holder.poolRatingValue.background
                UiUtils.tintDrawable(background, Util.getRatingBadgeColor(rating))
            } else {
                holder.poolRatingTitleView.visibility = View.GONE
                holder.poolRatingValue.visibility = View.GONE
            }

            holder.poolDescriptionView.visibility = View.VISIBLE
            holder.poolDescriptionView.text = pool.description

            // In the idle state, tapping the row follows the pool directly rather than going
            // through the adapter listener.
            holder.itemView.setOnClickListener(PoolClickListener(pool))
        }
    }

    private inner class PreferredLanguageViewHolder
    /**
     * Looks up the views once and sets their fonts at creation, so binding only has to fill in the
     * value text.
     */
    constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        public val preferredLanguageValueView: TextView

        init {
            this.preferredLanguageValueView = itemView.findViewById(R.id.preferred_language_value_text_view)
            this.preferredLanguageValueView.typeface = MainActivity.Fonts.instance.regularFont

            val preferredLanguageTitleView = itemView.findViewById<TextView>(R.id.preferred_language_title_text_view)
            preferredLanguageTitleView.typeface = MainActivity.Fonts.instance.boldFont

            val preferredLanguageEditLabel = itemView.findViewById<TextView>(R.id.preferred_language_edit_label)
            preferredLanguageEditLabel.typeface = MainActivity.Fonts.instance.semiboldFont
        }
    }

    private abstract inner class SectionViewHolder
    /**
     * Base class for session and pool rows, both of which can head a section with a bold title.
     */
    constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        public val sectionTitleView: TextView

        init {
            this.sectionTitleView = itemView.findViewById(R.id.section_title)
            this.sectionTitleView.typeface = MainActivity.Fonts.instance.boldFont
        }
    }

    private inner class SessionViewHolder
    /**
     * Caches the session row's views and sets their fonts once per holder.
     */
    constructor(itemView: View) : SectionViewHolder(itemView) {
        public val userImageView: SimpleDraweeView
        public val gameImageView: SimpleDraweeView
        public val titleView: TextView
        public val callToActionView: TextView

        init {
            this.userImageView = itemView.findViewById(R.id.psession_user_image)
            this.gameImageView = itemView.findViewById(R.id.psession_game_image)
            this.titleView = itemView.findViewById(R.id.psession_title)
            this.callToActionView = itemView.findViewById(R.id.call_to_action_text_view)

            this.titleView.setTypeface(MainActivity.Fonts.instance.semiboldFont)
            this.callToActionView.typeface = MainActivity.Fonts.instance.regularFont
        }

        // An empty label hides the call-to-action view instead of leaving a blank pill.
        public fun bindActionText(textToDisplay: String) {
            if (textToDisplay.isEmpty()) {
                this.callToActionView.visibility = View.GONE
            } else {
                this.callToActionView.visibility = View.VISIBLE
                this.callToActionView.text = textToDisplay
            }
        }

    }

    private inner class PoolViewHolder
    /**
     * Caches all views used by the three pool states so that bindPool can switch between them
     * without further lookups.
     */
    constructor(itemView: View) : SectionViewHolder(itemView) {
        public val poolImageView: SimpleDraweeView
        public val poolTitleView: TextView
        public val poolRatingTitleView: TextView
        public val poolRatingValue: TextView
        public val poolDescriptionView: TextView
        public val poolSearchLabel: TextView
        public val poolSearchCancelButton: View
        public val matchFailButtonsContainer: View
        public val matchFailRemoveButton: TextView
        public val matchFailRetryButton: TextView

        init {
            this.poolImageView = itemView.findViewById(R.id.pool_image_view)
            this.poolTitleView = itemView.findViewById(R.id.pool_title_text_view)
            this.poolRatingTitleView = itemView.findViewById(R.id.pool_rating_title_text_view)
            this.poolRatingValue = itemView.findViewById(R.id.pool_rating_value_text_view)
            this.poolDescriptionView = itemView.findViewById(R.id.pool_description)
            this.poolSearchLabel = itemView.findViewById(R.id.pool_search_label)
            this.poolSearchCancelButton = itemView.findViewById(R.id.pool_search_cancel_button)
            this.matchFailButtonsContainer = itemView.findViewById(R.id.match_fail_buttons_container)
            this.matchFailRemoveButton = itemView.findViewById(R.id.plato_match_fail_button_remove)
            this.matchFailRetryButton = itemView.findViewById(R.id.plato_match_fail_button_retry)

            this.poolTitleView.typeface = MainActivity.Fonts.instance.semiboldFont
            this.poolRatingTitleView.typeface = MainActivity.Fonts.instance.regularFont
            this.poolRatingValue.typeface = MainActivity.Fonts.instance.boldFont
            this.poolDescriptionView.typeface = MainActivity.Fonts.instance.regularFont
            this.poolSearchLabel.typeface = MainActivity.Fonts.instance.regularFont
            this.matchFailRetryButton.typeface = MainActivity.Fonts.instance.boldFont
            this.matchFailRemoveButton.typeface = MainActivity.Fonts.instance.boldFont
        }
    }

    private inner class SessionClickListener
    constructor(private val session: App.PSession) : View.OnClickListener {

        public override fun onClick(v: View) {
            // Hands the session captured at bind time to the host.
            this@GameHubAdapter.adapterListener.onSessionClick(this.session)
        }
    }

    private inner class PoolClickListener
    constructor(private val pool: Conversation) : View.OnClickListener {

        public override fun onClick(v: View) {
            // Starts following the pool directly through NetworkUtils, without notifying the
            // adapter listener.
            NetworkUtils.instance.followPool(this.pool)
        }
    }

    private inner class PreferredLanguageClickListener : View.OnClickListener {
        public override fun onClick(v: View) {
            // Lets the host open language selection.
            this@GameHubAdapter.adapterListener.onPreferredLanguageClick()
        }
    }


    companion object {

        private fun inflate(parent: ViewGroup, layoutResId: Int): View {
            // attachToRoot is false because RecyclerView attaches the view itself. The parent is
            // passed only so the layout's parameters are applied.
            return LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        }

    }

    private object SearchingClickListener : View.OnClickListener {
        /**
         * A shared no-op listener set on rows that are searching.
         */
        public override fun onClick(v: View) {}
    }

    private object MatchFailedClickListener : View.OnClickListener {
        /**
         * A shared no-op listener set on rows that show a match failure.
         */
        public override fun onClick(v: View) {}
    }
}
