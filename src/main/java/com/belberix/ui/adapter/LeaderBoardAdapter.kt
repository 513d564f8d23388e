/*
 * Flattens several leaderboards into one RecyclerView list and keeps it current. For each board id
 * it adds one row for the current player, then that board's ranked players, or a single
 * placeholder row when the board has no players. The rows are sorted and bound with either the
 * player's own layout or the other-player layout. updateItems rebuilds the rows from new maps,
 * diffs them against the old list and dispatches the changes. Each board is shown as ELO or CUSTOM
 * according to boardTypeMap, and its label comes from eloPools or customRankings.
 */
package com.belberix.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Individual
import com.belberix.iap.UserEffectsCollection
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util
import plato.lib.common.UUID
import unnamed.Conversation
import androidx.recyclerview.widget.DiffUtil
import unnamed.GameRecord
import unnamed.LeaderBoardData
import unnamed.PlayerPictures
import unnamed.RankingEntry
import unnamed.UiUtils

/**
 * boardIds decides which boards get rows, and onPlayerClicked receives the Individual of a tapped
 * other-player row that has a ranking; boards missing from boardTypeMap are treated as ELO.
 */
class LeaderBoardAdapter(
    private val boardIds: List<String>, customRanksMap: Map<String, RankingEntry>,
    leaderBoardMap: Map<String, GameRecord>,
    private val eloPools: Map<String, Conversation?>?,
    private val customRankings: Map<String, LeaderBoardData?>?,
    private val boardTypeMap: Map<String, BoardType>,
    private val onPlayerClicked: (individual: Individual) -> Unit
) : RecyclerView.Adapter<LeaderBoardAdapter.BaseViewHolder>() {
    private var customRanks: Map<String, RankingEntry?>
    /**
     * Read at bind time by bindOtherViewHolder to pick the board title, so it must stay in step
     * with items; updateItems replaces both together.
     */
    private var leaderBoards: Map<String, GameRecord>
    /**
     * Flat, sorted rows: one isMe row for each entry of boardIds, each followed by at least one
     * non-me row for the same board.
     */
    private var items: List<DataItem>

    enum class BoardType {
        ELO,
        CUSTOM,
    }

    /**
     * playerRank is null for the player's own row when customRanks has no entry, and for a board's
     * placeholder row.
     */
    data class DataItem(
        val boardId: String,
        val playerRank: RankingEntry?,
        val isMe: Boolean,
    )

    init {
        this.customRanks = customRanksMap
        this.leaderBoards = leaderBoardMap
        /**
         * The maps are assigned before buildItems runs, and buildItems reads only its arguments
         * and the constructor property boardIds.
         */
        items = buildItems(customRanks, leaderBoards)
    }

    fun updateItems(
        customRanks: Map<String, RankingEntry?>,
        leaderBoards: Map<String, GameRecord>
    ) {
        val newItems = buildItems(customRanks, leaderBoards)
        // The diff must be computed while items still holds the old list.
        val diffResult = DiffUtil.calculateDiff(DiffCallback(items, newItems))
        // items and the maps are replaced before dispatchUpdatesTo, so getItemCount and any
        // rebinds caused by the notifications already see the new data.
        items = newItems
        this.customRanks = customRanks
        this.leaderBoards = leaderBoards
        diffResult.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
     * directly.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item.isMe) {
            R.layout.item_leaderboard_me
        } else {
            R.layout.item_leaderboard_other
        }
    }

    private fun createItemView(parent: ViewGroup, layout: Int): View {
        return LayoutInflater.from(parent.context).inflate(
            layout,
            parent, false
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return if (viewType == R.layout.item_leaderboard_me) {
            MeViewHolder(
                createItemView(
                    parent,
                    viewType
                )
            )
        } else {
            OtherViewHolder(
                createItemView(
                    parent,
                    viewType
                )
            )
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]
        // Holders are recycled and the bind paths only ever make views visible, so everything
        // optional is hidden first; otherwise a border or score from an earlier row would linger.
        holder.reset()
        if (holder is MeViewHolder) {
            bindMeViewHolder(holder, item.boardId, item.playerRank)
        } else if (holder is OtherViewHolder) {
            // The first row after the player's own row carries the board title,
            // the last row of a board carries the bottom border.
            val bindTitle = getItemViewType(position - 1) == R.layout.item_leaderboard_me
            // Reading position - 1 relies on the sort order: the first row is always a player's
            // own row, so an OtherViewHolder never sits at position 0.
            val bindBorder = isLastOfBoard(items, position)
            bindOtherViewHolder(holder, item.boardId, item.playerRank, bindTitle, bindBorder)
        }
    }

    private fun bindMeViewHolder(
        viewHolder: MeViewHolder, boardId: String,
        playerRank: RankingEntry?
    ) {
        val context = viewHolder.itemView.context
        // Picture, name and effects of the current player are set before the board lookup, so they
        // appear even when the lookup below returns early.
        val boardType = boardTypeMap[boardId] ?: BoardType.ELO
        PlayerPictures.setAddresseePicture(viewHolder.picture, App.me)
        viewHolder.title.text = Util.getAddresseeName(App.me, context)
        viewHolder.userEffects.setCollection(App.me.effects)
        when (boardType) {
            BoardType.ELO -> {
                // With no pool for this board the method returns, and the score views stay hidden
                // by reset.
                val pools = eloPools ?: return
                val pool = pools[boardId] ?: return
                val label = "(" + pool.title + ")"
                viewHolder.titleMain.text =
                    context.getString(R.string.plato_your_ranking, label)
                // When the player has no entry for this board, a RankingEntry built from the pool
                // supplies the rank and score.
                val scoreInfo = playerRank ?: RankingEntry(pool)
                viewHolder.eloScoreText.visibility = View.VISIBLE
                // Rank and score are narrowed to Int; bindElo treats a rank of -1 as unranked.
                viewHolder.bindElo(
                    pool, scoreInfo.currentRank().toInt(),
                    scoreInfo.currentScore().toInt()
                )
            }

            BoardType.CUSTOM -> {
                val registry = customRankings ?: return
                val data = registry[boardId] ?: return
                val label = "(" + data.title + ")"
                viewHolder.titleMain.text =
                    context.getString(R.string.plato_your_ranking, label)
                // A null entry is shown as unranked with a score of 0.
                viewHolder.bindCustomRank(playerRank)
                viewHolder.ratingContainer.visibility = View.VISIBLE
                PlayerPictures.setFamePicture(viewHolder.customScoreIcon, data)
            }
        }
    }

    private fun bindOtherViewHolder(
        viewHolder: OtherViewHolder, boardId: String,
        playerRank: RankingEntry?,
        bindTitle: Boolean,
        bindBorder: Boolean
    ) {
        val context = viewHolder.itemView.context
        val boardType = boardTypeMap[boardId] ?: BoardType.ELO
        val data = leaderBoards[boardId]
        // The label is resolved first; if the pool or custom ranking is missing, the method
        // returns and the row stays fully hidden, as left by reset.
        val label = when (boardType) {
            BoardType.ELO -> {
                val pool = eloPools?.get(boardId) ?: return
                "(" + pool.title + ")"
            }

            BoardType.CUSTOM -> {
                val entry = customRankings?.get(boardId) ?: return
                "(" + entry.title + ")"
            }
        }
        if (bindTitle) {
            viewHolder.titleMain.visibility = View.VISIBLE
            // The error text appears on the placeholder row, which buildItems adds when the board
            // has no record or no players.
            if (data == null || data.isPlayersEmpty()) {
                viewHolder.titleMain.typeface = MainActivity.Fonts.regularFont
                viewHolder.titleMain.text =
                    context.getString(R.string.plato_error_leader_boards)
            } else {
                viewHolder.titleMain.typeface = MainActivity.Fonts.boldFont
                viewHolder.titleMain.text =
                    context.getString(R.string.plato_leader_boards_title, label)
            }
        }
        if (bindBorder) {
            viewHolder.borderLine.visibility = View.VISIBLE
        }
        // Placeholder rows stop here, showing at most the title and the border.
        if (playerRank == null) {
            return
        }
        val rank = playerRank.currentRank()
        // With a profile, the Individual is built from the parsed UUID and the profile; otherwise
        // only from the id string.
        val addressee = playerRank.currentUserProfile()?.let {
            Individual(
                UUID.fromString(playerRank.currentUserId()), it
            )
        } ?: Individual(playerRank.currentUserId())
        // Only rank 1 gets the bold font, for both the rank and the name.
        val isFirst = rank == 1L
        val font = if (isFirst) {
            MainActivity.Fonts.boldFont
        } else {
            MainActivity.Fonts.regularFont
        }
        viewHolder.rankText.typeface = font
        viewHolder.rankText.text = context.getString(R.string.leaderboard_rank, rank)
        // The width is measured from the sample text "00." in the current font, plus padding, so
        // the rank column has the same width on every row whatever the rank's digits.
        val width = viewHolder.rankText.paint.measureText("00.").toInt()
        viewHolder.rankText.width =
            width + viewHolder.rankText.paddingLeft + viewHolder.rankText.paddingRight
        PlayerPictures.setAddresseePicture(viewHolder.picture, addressee)
        viewHolder.title.typeface = font
        viewHolder.title.text = Util.getAddresseeName(addressee, context)
        // Effects come from the addressee first and are replaced with App.me.effects when the row
        // belongs to the current player.
        viewHolder.userEffects.setCollection(addressee.effects)
        val isMe = App.me.id == addressee.id
        val effectsCollection: UserEffectsCollection? = if (isMe) App.me.effects else null
        if (effectsCollection != null) {
            viewHolder.userEffects.setCollection(effectsCollection)
        }
        viewHolder.itemView.setOnClickListener { onPlayerClicked(addressee) }
        when (boardType) {
            BoardType.ELO -> {
                viewHolder.showElo()
                Util.styleRatingView(viewHolder.eloScoreText, 12)
                val score = playerRank.currentScore()
                viewHolder.eloScoreText.text = score.toString()
                val drawable = viewHolder.eloScoreText.background
                // The badge colour is chosen from the score narrowed to Int.
                UiUtils.tintDrawable(drawable, Util.getRatingBadgeColor(score.toInt()))
            }

            BoardType.CUSTOM -> {
                viewHolder.showCustom()
                // The score is shown as it is, without the Int.MIN_VALUE substitution that
                // bindCustomScore applies.
                viewHolder.customScoreText.text = playerRank.currentScore().toString()
                viewHolder.ratingContainer.visibility = View.VISIBLE
                PlayerPictures.setFamePicture(
                    viewHolder.customScoreIcon,
                    customRankings?.get(boardId)
                )
            }
        }
    }

    private fun buildItems(
        customRanks: Map<String, RankingEntry?>,
        leaderBoards: Map<String, GameRecord?>
    ): List<DataItem> {
        val items = mutableListOf<DataItem>()
        for (boardId in boardIds) {
            // The player's own row comes first for each board, holding customRanks[boardId], which
            // may be null.
            items.add(DataItem(boardId, customRanks[boardId], true))
            val record = leaderBoards[boardId]
            // This is true only for a non-null record with players; a missing record or an empty
            // one both lead to the placeholder row.
            if (record?.isPlayersEmpty() == false) {
                for (ranking in record.players) {
                    items.add(DataItem(boardId, ranking, false))
                }
            } else {
                items.add(DataItem(boardId, null, false))
            }
        }
        // Example: boards "a" and "b", "a" with ranks 1 and 2, "b" without a record. The rows are
        // me-a, a1, a2, me-b, placeholder-b, and sorting gives me-b, placeholder-b, me-a, a1, a2.
        return sortItems(items)
    }

    // Boards in descending id order, the player's own row first, then by rank.
    private fun sortItems(items: List<DataItem>): List<DataItem> {
        return items.sortedWith(RankComparator(MeFirstComparator(BoardIdComparator())))
    }

    private class BoardIdComparator : Comparator<DataItem?> {
        override fun compare(
            itemA: DataItem?, itemB: DataItem?
        ): Int {
            // The arguments are swapped to get descending order; compareValues treats a null id as
            // the smallest.
            return compareValues(itemB?.boardId, itemA?.boardId)
        }
    }

    private class RankComparator(private val comparator: Comparator<DataItem?>) :
        Comparator<DataItem?> {
        override fun compare(itemA: DataItem?, itemB: DataItem?): Int {
            // The wrapped comparator decides first, and rank only breaks ties; compareValues puts
            // a null rank before any number, so rows ranked 3 and 1 on the same board come out 1,
            // 3.
            var result = comparator.compare(itemA, itemB)
            if (result == 0) {
                result = compareValues(
                    itemA?.playerRank?.currentRank(),
                    itemB?.playerRank?.currentRank()
                )
            }
            return result
        }
    }

    private class MeFirstComparator(private val comparator: Comparator<DataItem?>) :
        Comparator<DataItem?> {
        override fun compare(itemA: DataItem?, itemB: DataItem?): Int {
            val result = comparator.compare(itemA, itemB)
            return if (result == 0) {
                // Swapped so that true sorts first: for A isMe and B not, compareValues(false,
                // true) is negative, so A goes first.
                compareValues(itemB?.isMe, itemA?.isMe)
            } else {
                result
            }
        }
    }

    private class DiffCallback(
        private val oldItems: List<DataItem>,
        private val newItems: List<DataItem>
    ) : DiffUtil.Callback() {
        // Size of the new list.
        override fun getNewListSize(): Int {
            return newItems.size
        }

        // Size of the old list.
        override fun getOldListSize(): Int {
            return oldItems.size
        }

        // Same rank, score, nickname, avatar and bottom border.
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            val oldRank = oldItem.playerRank
            val newRank = newItem.playerRank
            // Only these four fields and the bottom border are compared. Other changes, such as
            // effects, don't cause a rebind.
            return oldRank?.currentRank() == newRank?.currentRank() && oldRank?.currentScore() == newRank?.currentScore() && oldRank?.currentUserProfile()?.nicknameValue == newRank?.currentUserProfile()?.nicknameValue && oldRank?.currentUserProfile()?.avatarUrlValue == newRank?.currentUserProfile()?.avatarUrlValue && isLastOfBoard(oldItems, oldItemPosition) == isLastOfBoard(newItems, newItemPosition)
        }

        // Same board and same player.
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            // Rows with no ranking match on board id alone, since both user ids are null.
            return oldItem.boardId == newItem.boardId && oldItem.playerRank?.currentUserId() == newItem.playerRank?.currentUserId()
        }
    }

    /**
     * Both row types expose these two score views, so reset can hide them whichever layout was
     * inflated.
     */
    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract val ratingContainer: ViewGroup
        abstract val eloScoreText: TextView

        open fun reset() {
            eloScoreText.visibility = View.GONE
            ratingContainer.visibility = View.GONE
        }
    }

    class MeViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val titleMain: TextView =
            itemView.findViewById(R.id.plato_game_hub_ranking_title_main)
        val picture: SimpleDraweeView =
            itemView.findViewById<SimpleDraweeView?>(R.id.plato_game_hub_ranking_picture)
        override val ratingContainer: ViewGroup =
            itemView.findViewById<ViewGroup?>(R.id.plato_game_hub_custom_rating_text)
        val customScoreIcon: SimpleDraweeView =
            itemView.findViewById<SimpleDraweeView?>(R.id.custom_score_pill_icon)
        val customScoreText: TextView =
            itemView.findViewById<TextView?>(R.id.custom_score_pill_text)
        val title: TextView = itemView.findViewById(R.id.plato_game_hub_ranking_title)
        val userEffects: UserEffectsLayout =
            itemView.findViewById(R.id.user_effects_layout)
        override val eloScoreText: TextView =
            itemView.findViewById<TextView?>(R.id.plato_game_hub_rating_text)
        val rankText: TextView =
            itemView.findViewById<TextView?>(R.id.plato_game_hub_ranking_text)

        init {
            // Fonts set here are defaults; the bind methods later change rankText's typeface
            // according to whether a rank is shown.
            customScoreText.setTypeface(MainActivity.Fonts.boldFont)
            title.setTypeface(MainActivity.Fonts.semiboldFont)
            titleMain.setTypeface(MainActivity.Fonts.boldFont)
            eloScoreText.setTypeface(MainActivity.Fonts.boldFont)
            rankText.setTypeface(MainActivity.Fonts.boldFont)
        }

        fun bindElo(pool: Conversation, rank: Int, score: Int) {
            // A pool value of Int.MIN_VALUE falls back to POOL_ELO_DEFAULT.
            val eloRating = if (pool.halfDollars == Int.Companion.MIN_VALUE) {
                POOL_ELO_DEFAULT
            } else {
                pool.halfDollars
            }
            var bestScore = score
            // An unranked player (-1) is shown the pool rating instead of their own score; for
            // example, rank -1 with pool value Int.MIN_VALUE shows 1200.
            if (rank == -1) {
                rankText.text = itemView.getContext().getString(R.string.plato_unranked)
                rankText.typeface = MainActivity.Fonts.regularFont
                bestScore = eloRating
            } else {
                val rankingLabel =
                    itemView.getContext().getString(R.string.plato_ranking) + ": " + rank
                rankText.text = rankingLabel
                rankText.typeface = MainActivity.Fonts.semiboldFont
            }
            bindEloScore(bestScore)
        }

        fun bindEloScore(score: Int) {
            var effectiveScore = score
            // Int.MIN_VALUE is replaced by 1200 before both the text and the badge tint are set.
            if (effectiveScore == Int.Companion.MIN_VALUE) {
                effectiveScore = POOL_ELO_DEFAULT
            }
            eloScoreText.text = effectiveScore.toString()
            val drawable = eloScoreText.background
            UiUtils.tintDrawable(drawable, Util.getRatingBadgeColor(effectiveScore))
        }

        fun bindCustomRank(entry: RankingEntry?) {
            if (entry == null) {
                rankText.text = itemView.getContext().getString(R.string.plato_unranked)
                rankText.typeface = MainActivity.Fonts.regularFont
                bindCustomScore(0)
            } else {
                val rankingLabel =
                    itemView.getContext().getString(R.string.plato_ranking) + ": " + entry.currentRank()
                rankText.text = rankingLabel
                rankText.typeface = MainActivity.Fonts.semiboldFont
                bindCustomScore(entry.currentScore())
            }
        }

        // Int.MIN_VALUE in the low 32 bits stands for no score.
        fun bindCustomScore(score: Long) {
            var effectiveScore = score
            // toInt keeps only the low 32 bits, so 2147483648 also matches Int.MIN_VALUE here and
            // is shown as 0.
            if (effectiveScore.toInt() == Int.Companion.MIN_VALUE) {
                effectiveScore = 0
            }
            customScoreText.text = effectiveScore.toString()
        }
    }

    class OtherViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val titleMain: TextView =
            itemView.findViewById(R.id.plato_game_hub_leader_boards_title_main)
        val picture: SimpleDraweeView =
            itemView.findViewById<SimpleDraweeView?>(R.id.picture_drawee_view)
        val title: TextView = itemView.findViewById(R.id.name_text_view)
        val userEffects: UserEffectsLayout =
            itemView.findViewById(R.id.user_effects_layout)
        override val ratingContainer: ViewGroup =
            itemView.findViewById<ViewGroup?>(R.id.plato_game_hub_custom_rating_container)
        val customScoreText: TextView =
            itemView.findViewById<TextView?>(R.id.custom_score_pill_text)
        val customScoreIcon: SimpleDraweeView =
            itemView.findViewById<SimpleDraweeView?>(R.id.custom_score_pill_icon)
        override val eloScoreText: TextView =
            itemView.findViewById<TextView?>(R.id.rating_text_view)
        val rankText: TextView = itemView.findViewById(R.id.rank_text_view)
        val borderLine: View = itemView.findViewById(R.id.border_line_bottom)

        init {
            // titleMain starts in the regular font; bindOtherViewHolder switches it to bold when
            // the board has players.
            titleMain.typeface = MainActivity.Fonts.regularFont
            customScoreText.typeface = MainActivity.Fonts.boldFont
        }

        /**
         * Shows the common player views plus the custom score pill; ratingContainer is the pill's
         * container in this layout.
         */
        fun showCustom() {
            showCommon()
            ratingContainer.visibility = View.VISIBLE
        }

        /**
         * Shows the common player views plus the ELO badge text.
         */
        fun showElo() {
            showCommon()
            eloScoreText.visibility = View.VISIBLE
        }

        private fun showCommon() {
            picture.visibility = View.VISIBLE
            title.visibility = View.VISIBLE
            userEffects.visibility = View.VISIBLE
            rankText.visibility = View.VISIBLE
        }

        /**
         * Hides every view that bindOtherViewHolder or the show methods can reveal, including the
         * title and the bottom border.
         */
        override fun reset() {
            super.reset()
            titleMain.visibility = View.GONE
            picture.visibility = View.GONE
            title.visibility = View.GONE
            userEffects.visibility = View.GONE
            rankText.visibility = View.GONE
            borderLine.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Rating shown when a pool value or score equals Int.MIN_VALUE.
         */
        private const val POOL_ELO_DEFAULT = 1200

        /** The last row of a board: the list's last row, or the row before the next board's own row. */
        private fun isLastOfBoard(list: List<DataItem>, position: Int): Boolean {
            // Short-circuiting keeps position + 1 in range: with 5 rows, position 4 returns true
            // without reading index 5.
            return position == list.size - 1 || list[position + 1].isMe
        }
    }
}
