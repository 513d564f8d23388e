/*
 * RecyclerView adapter that shows game types in a staggered grid. Position 0 is a full-span
 * banner, odd positions get the RIGHT view type and later even positions get the LEFT type.
 * onCreateViewHolder picks margins, text size, font and picture aspect ratio from the view type.
 * onBindViewHolder fills the title and picture and sends clicks to onItemClicked with the game
 * type's id. updateGameTypes swaps the list contents and redraws every row.
 */
package unnamed

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.ui.full.MainActivity

class GameTypeAdapter(gameTypesArray: Array<GameType>, val onItemClicked: (String) -> Unit) : RecyclerView.Adapter<GameTypeAdapter.GameTypeViewHolder>() {
    /**
     * Kept as its own mutable copy, so updateGameTypes can replace the contents without touching
     * the caller's array.
     */
    private val gameTypes: MutableList<GameType> = gameTypesArray.toMutableList()

    override fun getItemCount(): Int = gameTypes.size

    /**
     * Example: positions 0, 1, 2, 3 give BANNER, RIGHT, LEFT, RIGHT. Position 0 is tested first,
     * so it never falls into the even branch.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            VIEW_TYPE_BANNER
        } else if (position % 2 == 1) {
            VIEW_TYPE_RIGHT
        } else {
            VIEW_TYPE_LEFT
        }
    }

    override fun onBindViewHolder(holder: GameTypeViewHolder, position: Int) {
        val gameType = gameTypes[position]
        holder.titleView.text = gameType.localeData.title
        AvatarResources.setGamePicture(holder.gamePicture, gameType)
        // The listener is set again on every bind, so a recycled holder reports the id of the item
        // it shows now.
        holder.rippleView.setOnClickListener { onItemClicked(gameType.id) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameTypeViewHolder {
        val viewHolder: GameTypeViewHolder
        val singleMargin = parent.resources.getDimensionPixelSize(R.dimen.element_padding_tiny)
        val doubleMargin = parent.resources.getDimensionPixelSize(R.dimen.element_padding_small)

        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.plato_gamelist_item, parent, false) as ConstraintLayout

        // The cast holds only when the RecyclerView uses a StaggeredGridLayoutManager; any other
        // manager makes it throw ClassCastException.
        val p = view.layoutParams as StaggeredGridLayoutManager.LayoutParams
        when (viewType) {
            VIEW_TYPE_BANNER -> p.isFullSpan = true
            // RIGHT items get the tiny margin on their right edge and LEFT items get it on their
            // left; both get the small margin below.
            VIEW_TYPE_RIGHT -> p.setMargins(0, 0, singleMargin, doubleMargin)
            VIEW_TYPE_LEFT -> p.setMargins(singleMargin, 0, 0, doubleMargin)
        }
        // Assigning the params back makes the view pick up the changed span and margins.
        view.layoutParams = p

        viewHolder = GameTypeViewHolder(view)

        val pictureParams = viewHolder.gamePicture.layoutParams as ConstraintLayout.LayoutParams
        if (viewType == VIEW_TYPE_BANNER) {
            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
            // The banner picture is flatter (535 wide by 200 high) than a grid tile (535 by 300).
            pictureParams.dimensionRatio = "535:200"
        } else {
            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            viewHolder.titleView.typeface = MainActivity.Fonts.instance.semiboldFont
            pictureParams.dimensionRatio = "535:300"
        }

        return viewHolder
    }

    inner class GameTypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val gamePicture: SimpleDraweeView = view.findViewById(R.id.game_list_item_background)
        val titleView: TextView = view.findViewById(R.id.game_list_item_title)
        val rippleView: View = view.findViewById(R.id.game_list_item_ripple)
    }

    /**
     * Every row rebinds after notifyDataSetChanged, and view types are recomputed from the new
     * positions.
     */
    fun updateGameTypes(gameTypesArray: Array<GameType>) {
        gameTypes.clear()
        gameTypes.addAll(gameTypesArray.toMutableList())
        notifyDataSetChanged()
    }

    companion object {
        const val VIEW_TYPE_LEFT = 2
        const val VIEW_TYPE_RIGHT = 1
        const val VIEW_TYPE_BANNER = 0
    }
}
