/*
 * Shows one row per ProfileItem with its level, progress and games played and won, plus optional
 * custom-score and Elo rows, under a header that subclasses build and bind. Adapter positions are
 * shifted by one: position 0 is the header and position n shows items[n - 1]. updateItems and
 * mergeUpdatedItems replace the backing list, diff it against the previous one with
 * LevelDiffCallback, which also counts the header, and dispatch the changes. refreshHeader rebinds
 * only the header, and a row click resolves its game type again and hands it to onGameTypeClicked.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.PlatoApp
import com.belberix.game.type.GameTypeManager
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

abstract class ProfileLevelAdapter(var unlimitedLevels: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list without the header; it is only ever replaced as a whole by updateItems and
     * mergeUpdatedItems, never edited in place.
     */
    private var items: List<ProfileItem> = ArrayList()

    // One extra row for the header at position 0
    override fun getItemCount(): Int = items.size + 1

    /**
     * Only position 0 is the header; every other position, up to and including items.size, is a
     * level cell.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_HEADER
            else -> VIEW_TYPE_CELL
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> createHeaderViewHolder(parent)
            else -> LevelViewHolder(inflateLayout(parent, R.layout.item_profile_level))
        }
    }

    /**
     * Subclasses supply the header row; bindHeaderViewHolder runs on its first bind and again
     * after refreshHeader.
     */
    abstract fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder
    abstract fun bindHeaderViewHolder(holder: RecyclerView.ViewHolder)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_HEADER -> {
                bindHeaderViewHolder(holder)
            }
            VIEW_TYPE_CELL -> {
                // Subtract one to skip the header, so position 1 maps to items[0].
                bindProfileItem(holder as LevelViewHolder, items[position - 1])
            }
        }
    }

    private fun bindProfileItem(holder: LevelViewHolder, item: ProfileItem) {
        // The game picture is set from gameType before the key check below, so it is applied even
        // when the early return skips the rest.
        item.gameType?.let {
            PlayerPictures.setDicePicture(holder.gameImage, it)
        }

        // Nothing else is bound for an item without a game type key
        holder.gameTitle.text = GameTypeManager.getLatestGameType(item.gameTypeKey ?: return)?.localeData?.title
        // A null level is shown as level 1 in both the badge and the level text.
        val level = item.level ?: 1L
        holder.levelBadge.text = Util.formatNumber(level)

        holder.levelTitle.text = item.title

        holder.levelText.text = holder.itemView.resources.getString(R.string.profile_level_text, level)

        // Only with unlimitedLevels set does the row get the unlimited-levels star and the
        // unlocked badge color.
        if (unlimitedLevels) {
            holder.starImage.setImageResource(R.drawable.iap_unlimited_levels)
            holder.levelBadge.setTextColor(MainActivity.palette.unlockedLevelTextColor)
        }

        holder.gamesPlayed.text = holder.itemView.resources.getString(R.string.profile_games_played).format(item.gamesPlayed)
        holder.gamesWon.text = holder.itemView.resources.getString(R.string.profile_games_won).format(item.gamesWon)

        // progress is scaled by 100 and truncated, so 0.375 becomes 37; a null progress shows 0.
        holder.levelProgress.progress = item.progress?.times(100)?.toInt() ?: 0

        // Holders are recycled, so score rows added for a previous item are cleared first;
        // otherwise rows would pile up on each bind.
        holder.eloContainer.removeAllViews()
        holder.customScoreContainer.removeAllViews()

        // Custom score rows appear only for game types with boards, and Elo rows only when
        // uiData.showsElo is true; a null gameType gets neither.
        if (item.gameType?.hasBoards() == true) {
            bindCustomScores(holder, item)
        }

        if (item.gameType?.uiData?.showsElo == true) {
            bindEloScores(holder, item)
        }

        // The game type is looked up by key at click time, so the handler gets what
        // GameTypeManager returns then rather than item.gameType; a null key is passed as an empty
        // string, and nothing is delivered if no game type is found.
        holder.itemView.setOnClickListener { GameTypeManager.getLatestGameType(item.gameTypeKey ?: "")?.let { onGameTypeClicked(it) } }
    }

    /**
     * Inflates one row per custom score showing the score, its native rank and the fame picture of
     * the board found by the score's id; findBoard's result, possibly null, is passed on as is.
     */
    private fun bindCustomScores(holder: LevelViewHolder, item: ProfileItem) {
        val inflater = LayoutInflater.from(holder.itemView.context)
        item.customScores.forEach { customScore ->
            val customScoreView = inflater.inflate(R.layout.item_level_custom_rank, holder.customScoreContainer, false)
            val pillText = customScoreView.findViewById<TextView>(R.id.custom_score_pill_text)
            pillText.text = customScore.score.toString()
            pillText.typeface = MainActivity.fonts.boldFont

            val ranking = customScoreView.findViewById<TextView>(R.id.custom_score_ranking)
            ranking.typeface = MainActivity.fonts.boldFont
            ranking.text = holder.itemView.resources.getString(R.string.private_profile_rank, customScore.nativeRank)

            PlayerPictures.setFamePicture(customScoreView.findViewById(R.id.custom_score_pill_icon), item.gameType?.findBoard(customScore.id))

            holder.customScoreContainer.addView(customScoreView)
        }
    }

    private fun bindEloScores(holder: LevelViewHolder, item: ProfileItem) {
        val inflater = LayoutInflater.from(holder.itemView.context)
        // Entries with ranking -1 get no row; the rest keep the order of eloEntries.
        val rankedEntries = item.eloEntries.filter { it.ranking != -1 }
        rankedEntries.forEach { entry ->
            val eloView = inflater.inflate(R.layout.item_level_elo, holder.eloContainer, false)
            val pooltype = eloView.findViewById<TextView>(R.id.profile_level_poolType)
            val ranking = eloView.findViewById<TextView>(R.id.profile_level_ranking)
            val eloTV = eloView.findViewById<TextView>(R.id.profile_level_elo)

            val string = String.format(holder.itemView.resources.getString(R.string.private_profile_pool_type), entry.poolType)
            pooltype.text = string
            pooltype.typeface = MainActivity.fonts.semiboldFont


            ranking.typeface = MainActivity.fonts.boldFont
            val rankingText = if (entry.ranking == -1) {
                holder.itemView.resources.getString(R.string.plato_unranked)
            } else {
                holder.itemView.resources.getString(R.string.private_profile_rank, entry.ranking)
            }
            ranking.text = rankingText

            eloTV.typeface = MainActivity.fonts.boldFont
            // Integer.MIN_VALUE marks an entry without an Elo; it is displayed and tinted as
            // DEFAULT_ELO, 1200.
            if (entry.elo == Integer.MIN_VALUE) {
                DrawableUtils.tintDrawable(eloTV.background, Util.getRatingBadgeColor(DEFAULT_ELO))
                eloTV.text = DEFAULT_ELO.toString()
            } else {
                DrawableUtils.tintDrawable(eloTV.background, Util.getRatingBadgeColor(entry.elo))
                eloTV.text = entry.elo.toString()
            }
            holder.eloContainer.addView(eloView)
        }
    }

    /**
     * Empty hook that subclasses override to react to row clicks.
     */
    open fun onGameTypeClicked(gameType: GameType) {}

    /**
     * The diff is computed against the old list, and items is swapped in before dispatchUpdatesTo,
     * so rows rebound by its notify calls read the new list.
     */
    fun updateItems(sortedItems: List<ProfileItem>) {
        val filteredNewItems = sortedItems.filterItems()
        val diffResult = DiffUtil.calculateDiff(LevelDiffCallback(items, filteredNewItems))
        items = filteredNewItems
        diffResult.dispatchUpdatesTo(this)
    }

    fun inflateLayout(parent: ViewGroup, layoutResId: Int): View {
        return LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
    }

    /**
     * Under PlatoApp.isMenaBuild(), drops items whose game type id is in
     * GameTypeManager.hiddenGameIds and returns a new list; otherwise returns the receiver itself.
     */
    private fun List<ProfileItem>.filterItems(): List<ProfileItem> {
        if (PlatoApp.isMenaBuild()) {
            return filter { profileItem -> !GameTypeManager.hiddenGameIds.contains(profileItem.gameType?.id) }.toMutableList()
        }

        return this
    }

    /**
     * Both sizes are one larger than the lists to account for the header row.
     */
    class LevelDiffCallback(private val oldItems: List<ProfileItem>, private val newItems: List<ProfileItem>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldItems.size + 1
        }

        override fun getNewListSize(): Int {
            return newItems.size + 1
        }

        /**
         * A header matches only a header; two cells match when the items at index - 1 are equal.
         * For example, old 0 against new 3 gives false, and old 2 against new 1 compares
         * oldItems[1] with newItems[0].
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return if (oldItemPosition == 0 && newItemPosition == 0) {
                true
            } else if (oldItemPosition == 0 || newItemPosition != 0) {
                if (oldItemPosition != 0 || newItemPosition == 0) {
                    oldItems[oldItemPosition - 1] == newItems[newItemPosition - 1]
                } else false
            } else false
        }

        /**
         * Follows the same header rules, but cell contents are judged by gameTypeKey alone, so a
         * matched pair with equal keys triggers no rebind.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return if (oldItemPosition == 0 && newItemPosition == 0) {
                true
            } else if (oldItemPosition == 0 || newItemPosition != 0) {
                if (oldItemPosition != 0 || newItemPosition == 0) {
                    oldItems[oldItemPosition - 1].gameTypeKey == newItems[newItemPosition - 1].gameTypeKey
                } else false
            } else false
        }

    }

    /**
     * Current items whose gameTypeKey is absent from updatedItems are appended to the caller's
     * updatedItems, and the result is sorted by ProfileItem.sorter. For example, current keys a,
     * b, c with an update for b give b', a, c before sorting.
     */
    fun mergeUpdatedItems(updatedItems: MutableList<ProfileItem>) {
        val oldGames = items.filterNot { profileItem ->
            updatedItems.any { it.gameTypeKey == profileItem.gameTypeKey }
        }.toMutableList()
        updatedItems.addAll(oldGames)

        val mutableUpdate = updatedItems.toList()
        val sortedProfileReadyItems = ProfileItem.sorter.sortProfileReady(mutableUpdate)

        val diffResult = DiffUtil.calculateDiff(LevelDiffCallback(items, sortedProfileReadyItems))
        items = sortedProfileReadyItems.toMutableList()
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Every view is looked up once and its fixed typeface set here, so binding only sets content.
     */
    class LevelViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val gameImage: SimpleDraweeView
        val starImage: ImageView
        val levelBadge: TextView
        val gameTitle: TextView
        val levelText: TextView
        val levelProgress: ProgressBar
        val levelTitle: TextView
        val gamesPlayed: TextView
        val gamesWon: TextView
        val eloContainer: LinearLayout
        val customScoreContainer: LinearLayout

        init {
            gameImage = itemView.findViewById(R.id.plato_level_image_game)
            starImage = itemView.findViewById(R.id.plato_level_image_star)
            levelBadge = itemView.findViewById(R.id.plato_level_image_level)
            gameTitle = itemView.findViewById(R.id.game_title)
            levelText = itemView.findViewById(R.id.level_text)
            levelProgress = itemView.findViewById(R.id.level_progress)
            levelTitle = itemView.findViewById(R.id.level_title)
            gamesPlayed = itemView.findViewById(R.id.games_played)
            gamesWon = itemView.findViewById(R.id.games_won)
            eloContainer = itemView.findViewById(R.id.elo_container)
            customScoreContainer = itemView.findViewById(R.id.custom_score_container)

            gameTitle.typeface = MainActivity.fonts.semiboldFont
            levelText.typeface = MainActivity.fonts.semiboldFont

            levelTitle.typeface = MainActivity.fonts.boldFont
            gamesPlayed.typeface = MainActivity.fonts.regularFont
            gamesWon.typeface = MainActivity.fonts.regularFont
            levelBadge.typeface = MainActivity.fonts.boldFont
        }
    }

    companion object {
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_CELL = 2
        /**
         * Elo shown and used for the badge tint when an entry's elo is Integer.MIN_VALUE.
         */
        const val DEFAULT_ELO = 1200
    }

    /**
     * Rebinds just position 0, so bindHeaderViewHolder runs again while the level rows are left
     * alone.
     */
    fun refreshHeader() {
        notifyItemChanged(0)
    }
}
