/*
 * Shows group game tables in a RecyclerView, kept sorted by lock flag, then turn flag, then update
 * time, with blocked sessions dropped. replaceTables is the main path: updateTable routes a
 * modified copy through it, and DiffUtil diffs the new list against the held one before the held
 * list is swapped. Binding draws a section header on the first row of the locked group and the
 * first row of the unlocked group, using companion index helpers that removal and the diff
 * callback also use. removeTable and updateSession edit the held list in place and notify
 * directly, without re-sorting.
 */
package com.belberix.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.game.type.GameTypeManager
import com.belberix.rooms.BlockedTableManager
import com.belberix.ui.customview.GamePlayerLayout
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util
import unnamed.GameType
import unnamed.PlayerPictures
import unnamed.PublicGroupTable
import unnamed.UserProfile

open class GroupGamesAdapter(tables: List<PublicGroupTable>, private val onTableClicked : (PublicGroupTable) -> Unit, private val onTableLongClicked : ( (PublicGroupTable) -> Unit)? = null) : RecyclerView.Adapter<GroupGamesAdapter.TableViewHolder>() {
    private val tables : ArrayList<PublicGroupTable> = ArrayList(tables)

    companion object {

        /* Sort comparator for group tables. Order...
           1: Tables I'm seated in
           2: Tables where it's my turn
           3: By updatedAt (descending for seated tables, ascending otherwise)
        */
        private val tablesComparator = compareBy<PublicGroupTable>(
            {
                !it.isLocked   //If I'm seated in this table, it goes to top
            },
            {
                !it.isHidden //If it's my turn, bring it above tables waiting for other players
            },
            {
                // Example: locked tables with updatedAt 5 and 9 get keys -5 and -9, so 9 comes
                // first; unlocked ones keep 5 and 9, so 5 comes first.
                if (it.isLocked) //If I'm seated, sort descending
                    -it.updatedAt
                else
                    it.updatedAt    //Otherwise sort ascending
            }
        )

        // This relies on the list being sorted with locked tables first, so any locked table sits
        // at 0; an empty list gives -1.
        private fun findMyGamesIndex(list: List<PublicGroupTable>) = if (list.isNotEmpty() && list.first().isLocked) 0 else -1

        // Gives -1 when the list is empty or every table is locked.
        private fun findOtherGamesIndex(list: List<PublicGroupTable>) = list.indexOfFirst { !it.isLocked }
    }

    /**
     * Returns the adapter's own backing list, so later changes made by the adapter show through
     * it.
     */
    fun getTables(): List<PublicGroupTable> = tables

    override fun getItemCount(): Int = tables.size

    open fun replaceTables(newTablesList: List<PublicGroupTable>) {
        // Sorting happens before blocked sessions are filtered out; filtering keeps the sorted
        // order.
        val newTables = newTablesList.sortedWith(tablesComparator).fold(ArrayList<PublicGroupTable>()) { acc, t ->
            if (BlockedTableManager.isNotBlocked(t.pSessionId)) {
                acc.add(t)
            }
            acc
        }

        // The diff must be computed before tables is cleared, because the callback reads that same
        // list as the old data.
        val diff = DiffUtil.calculateDiff(TableDiffCallback(newTables, tables))
        tables.clear()
        tables.addAll(newTables)
        diff.dispatchUpdatesTo(this)
    }

    fun updateTable(newTable: PublicGroupTable) {
        // A table not already shown is ignored; a found one is replaced and the whole list
        // re-sorted, since its flags may move it.
        val idx = tables.indexOfFirst { it.pSessionId == newTable.pSessionId}
        if (idx != -1) {
            val newTables = ArrayList(tables)
            newTables[idx] = newTable
            replaceTables(newTables)
        }
    }

    fun removeTable(deletedTable: PublicGroupTable) {
        val idx = tables.indexOfFirst { it.pSessionId == deletedTable.pSessionId}
        if (idx != -1) {
            // Header positions are captured before removal: if the removed row carried a header,
            // the row sliding into idx must be rebound to show it. Example: [locked, locked,
            // unlocked], remove 0, and the second locked row moves to 0 and needs the my-games
            // header.
            val oldMyGamesIdx = findMyGamesIndex(tables)
            val oldOtherGamesIdx = findOtherGamesIndex(tables)
            tables.removeAt(idx)
            notifyItemRemoved(idx)
            val updateTitle = idx == oldMyGamesIdx || idx == oldOtherGamesIdx
            // When the last row was removed there is no row at idx to rebind.
            if (updateTitle && idx < tables.size)
                notifyItemChanged(idx)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableViewHolder =
        TableViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.plato_list_item_public_table, parent, false))

    override fun onBindViewHolder(holder: TableViewHolder, position: Int) {
        val currentTable = tables[position]
        // An unknown game type hides the row and clears its listeners, so a recycled holder does
        // not keep a previous table's click handlers; the row still counts in getItemCount.
        val gameType = GameTypeManager.getGameType(currentTable.gameTypeId, currentTable.tableLevel) ?: run {
            holder.itemView.visibility = View.GONE
            holder.clickArea.setOnClickListener(null)
            holder.clickArea.setOnLongClickListener(null)
            return
        }
        holder.itemView.visibility = View.VISIBLE

        if (currentTable.isLocked) {
            // Holders are recycled, so the title is hidden explicitly on every non-header row.
            if (findMyGamesIndex(tables) == position)
                showSectionHeader(holder, R.string.plato_my_games, true)
            else
                holder.myGamesTitle.visibility = View.GONE
            // Both branches use the blue pill; only the text differs.
            if (currentTable.isHidden && currentTable.maxPlayers == 0) {
                holder.statusView.setText(R.string.plato_your_turn)
                Util.stylePillBlue(holder.statusView)
            } else {
                holder.statusView.setText(R.string.plato_go_to_game)
                Util.stylePillBlue(holder.statusView)
            }
        } else {
            if (findOtherGamesIndex(tables) == position)
                // The other-games header gets the smaller top padding only when no locked section
                // sits above it.
                showSectionHeader(holder, R.string.plato_other_games, findMyGamesIndex(tables) == -1)
            else
                holder.myGamesTitle.visibility = View.GONE
            if (currentTable.maxPlayers == 0) {
                holder.statusView.setText(R.string.plato_watch)
                Util.stylePillGray(holder.statusView)
            } else {
                holder.statusView.setText(R.string.plato_join)
                Util.styleGreenPill(holder.statusView)
            }
        }

        PlayerPictures.setDicePicture(holder.gameImage, gameType)
        holder.seatedPlayers.setSeatedPlayers(currentTable)
        // The listeners capture the table as bound; an in-place change needs a rebind, which
        // updateSession triggers.
        holder.clickArea.setOnClickListener {
            onTableClicked(currentTable)
        }
        holder.clickArea.setOnLongClickListener {
            onTableLongClicked?.invoke(currentTable)
            // Returning true consumes the long press even when no long-click handler was given.
            true
        }

        val settins = Util.describeSettings(currentTable.getSettingsJson(), gameType)
        // A blank settings description hides the settings line entirely.
        if (settins.isBlank())
            holder.settingsView.visibility = View.GONE
        else {
            holder.settingsView.visibility = View.VISIBLE
            holder.settingsView.text = settins
        }
        holder.tableName.text = currentTable.privateGroupName
        holder.gameTitle.text = gameType.localeData.title
    }

    /**
     * Default top padding is used when the header opens the list, large padding when it follows
     * another section.
     */
    fun showSectionHeader(holder: TableViewHolder, textRes: Int, isFirst: Boolean) {
        val padding = if (isFirst)
            R.dimen.element_padding_default
        else
            R.dimen.element_padding_large
        with(holder.itemView) {
            holder.myGamesTitle.setPadding(0, resources.getDimensionPixelSize(padding), 0, 0)
        }
        holder.myGamesTitle.setText(textRes)
        holder.myGamesTitle.visibility = View.VISIBLE
    }

    /**
     * The non-null assertions make a layout missing any of these IDs fail when the holder is
     * created; fonts are set once per holder, not per bind.
     */
    inner class TableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val myGamesTitle = itemView.findViewById<TextView>(R.id.plato_group_my_games_title)!!
        val gameImage = itemView.findViewById<SimpleDraweeView>(R.id.plato_group_game_image)!!
        val gameTitle = itemView.findViewById<TextView>(R.id.plato_group_game_title)!!
        val settingsView = itemView.findViewById<TextView>(R.id.plato_group_game_settings)!!
        val clickArea = itemView.findViewById<View>(R.id.click_area_view)!!
        val tableName = itemView.findViewById<TextView>(R.id.plato_group_table_name)!!
        val statusView = itemView.findViewById<TextView>(R.id.plato_group_game_status)!!
        val seatedPlayers = itemView.findViewById<GamePlayerLayout>(R.id.plato_group_seated_players_container)!!

        init {
            myGamesTitle.typeface = MainActivity.Fonts.instance.semiboldFont
            gameTitle.typeface = MainActivity.Fonts.instance.semiboldFont
        }
    }

    /**
     * True when any shown table has the given game type's id.
     */
    fun hasGameType(gameType: GameType) = tables.any { it.gameTypeId == gameType.id }

    /**
     * The table object is mutated and redrawn where it stands, without re-sorting, so a changed
     * turn flag does not move the row.
     */
    fun updateSession(pSession: App.PSession) {
        val idx = tables.indexOfFirst { it.pSessionId == pSession.sessionId }
        if (idx != -1) {
            //Refresh the table's 'it's my turn' flag from the session.
            tables[idx].isHidden = Util.isMyTurn(pSession)
            notifyItemChanged(idx)
        }
    }

    /**
     * Header positions for both lists are computed once per diff instead of on every comparison.
     */
    class TableDiffCallback(private val newTables: List<PublicGroupTable>, private val oldTables: List<PublicGroupTable>) : DiffUtil.Callback() {

        private val oldMyGamesIndex = findMyGamesIndex(oldTables)
        private val newMyGamesIndex = findMyGamesIndex(newTables)

        private val oldOtherGamesIndex = findOtherGamesIndex(oldTables)
        private val newOtherGamesIndex = findOtherGamesIndex(newTables)

        override fun getNewListSize() = newTables.size

        override fun getOldListSize() = oldTables.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val newTable = newTables[newItemPosition]
            val oldTable = oldTables[oldItemPosition]

            // A row that gains or loses a header position counts as changed, so it is rebound to
            // show or hide the title.
            if ((oldMyGamesIndex == oldItemPosition) != (newMyGamesIndex == newItemPosition))
                return false

            if ((oldOtherGamesIndex == oldItemPosition) != (newOtherGamesIndex == newItemPosition))
                return false

            // Content equality covers only these flags, maxPlayers and the seated players; other
            // fields such as the group name or settings are not compared.
            if (oldTable.isLocked != newTable.isLocked
                    || oldTable.isHidden != newTable.isHidden
                    || oldTable.maxPlayers != newTable.maxPlayers)
                return false

            return haveSamePlayers(oldTable.seatedPlayers, newTable.seatedPlayers)
        }

        /**
         * Only the first four players are compared, by platoId and in order. Example: lists of
         * five and six players with the same first four both trim to four and compare equal.
         */
        fun haveSamePlayers(oldPlayers: Array<UserProfile>, newPlayers: Array<UserProfile>): Boolean {
            val oldPlayersAsList = oldPlayers.take(4)
            val newPlayersAsList = newPlayers.take(4)
            if (oldPlayersAsList.size != newPlayersAsList.size)
                return false

            return oldPlayersAsList.indices.all {
                oldPlayersAsList[it].platoId == newPlayersAsList[it].platoId
            }
        }

        /**
         * Rows are matched across lists by session id, letting DiffUtil detect moves after
         * re-sorting.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            oldTables[oldItemPosition].pSessionId == newTables[newItemPosition].pSessionId
    }
}
