/*
 * Group games adapter that keeps only tables whose gameTypeId equals the given type's id, both for
 * the initial list and on every replaceTables call, and shows each row title in bold.
 */
package unnamed

import android.graphics.Typeface
import android.view.ViewGroup
import com.belberix.ui.adapter.GroupGamesAdapter

class FilteredGroupGamesAdapter(
        private val gameType: GameType,
        tables: List<PublicGroupTable>,
        onTableClicked: (PublicGroupTable) -> Unit
) : GroupGamesAdapter(filterByGameType(gameType, tables), onTableClicked) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)

        holder.myGamesTitle.setTypeface(null, Typeface.BOLD)

        return holder
    }

    override fun replaceTables(tables: List<PublicGroupTable>) {
        super.replaceTables(filterByGameType(gameType, tables))
    }

    /**
     * The filter lives in the companion so it can run inside the superclass constructor call,
     * before this instance exists.
     */
    companion object {

        private fun filterByGameType(gameType: GameType, tables: List<PublicGroupTable>): List<PublicGroupTable> {
            // Builds a new ArrayList, leaving the caller's list unchanged; no match gives an empty
            // list.
            return tables.filterTo(ArrayList()) { it.gameTypeId == gameType.id }
        }

    }

}
