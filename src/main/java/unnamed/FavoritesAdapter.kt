/*
 * Turns a list of MessageTarget favorites into picture-and-title cells for a RecyclerView.
 * updateFavorites stores the click callbacks and the new list, then either rebinds everything or
 * applies a DiffUtil diff. getItemCount and onBindViewHolder map adapter positions onto the list.
 * They add a leading add-friend cell when the list holds fewer than four items, and three blank
 * cells when it is empty. Every bound cell shares the favorites list and the single lastClickTime.
 */
package unnamed

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.game.type.GameTypeManager
import com.belberix.rooms.PrivateGroup
import com.belberix.ui.full.MainActivity

class FavoritesAdapter: RecyclerView.Adapter<FavoritesAdapter.ViewHolder>() {

    /**
     * Replaced as a whole by updateFavorites and never changed in place; it starts empty, so the
     * first update takes the full-refresh path.
     */
    private var favorites: List<MessageTarget> = ArrayList()

    /**
     * Read when a cell is clicked, not when it is bound, so cells bound earlier call the latest
     * callback.
     */
    private var itemClickListener: ((MessageTarget) -> Unit)? = null

    private var newGroupClickListener: (() -> Unit)? = null

    /**
     * Shared by all cells: a tap is ignored if any favorite tap was accepted less than 500 ms
     * earlier.
     */
    private var lastClickTime = 0L

    // A short list gets a leading "add friend" item; an empty list also gets three blank items.
    override fun getItemCount(): Int {
        // For example, 2 favorites give 3 items, 0 give 0 + 1 + 3 = 4, and 5 give 5.
        var count = favorites.size
        if (isSmall(favorites)) {
            count += 1
        }
        if (isEmpty(favorites)) {
            count += 3
        }
        return count
    }

    fun updateFavorites(
        newFavoriteItems: List<MessageTarget>,
        layoutManager: RecyclerView.LayoutManager,
        onItemClickClicked: (MessageTarget) -> Unit,
        onNewPrivateGroupClicked: () -> Unit
    ) {

        itemClickListener = onItemClickClicked
        newGroupClickListener = onNewPrivateGroupClicked

        // A small list shifts every position by the leading add-friend cell, so DiffUtil's raw
        // list indices would not match adapter positions; a full rebind is used whenever either
        // side is small.
        if (isSmall(favorites) || isSmall(newFavoriteItems)) {
            this.favorites = newFavoriteItems
            notifyDataSetChanged()
            return
        }

        // The diff is computed against the old list before it is replaced, and the layout manager
        // state is saved and restored around the dispatch so the scroll position survives the
        // updates.
        DiffUtil.calculateDiff(DiffCallback(favorites, newFavoriteItems)).let {
            this.favorites = newFavoriteItems
            val restoreState = layoutManager.onSaveInstanceState()
            it.dispatchUpdatesTo(this)
            layoutManager.onRestoreInstanceState(restoreState)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // For an empty list, position 0 is the add-friend cell and positions 1 to 3 are blank
        // placeholders.
        if (isEmpty(favorites)) {
            if (position == 0) {
                bindNewGroup(holder)
            } else {
                bindNoOp(holder)
            }
            return
        }

        if (isSmall(favorites)) {
            if (position == 0) {
                bindNewGroup(holder)
            } else {
                // Position 0 holds the add-friend cell, so favorites start one slot later.
                val favoriteItem = favorites[position - 1]
                bindFavorite(holder, favoriteItem)
            }
            return
        }

        val favoriteItem = favorites[position]
        bindFavorite(holder, favoriteItem)
    }

    private fun bindNoOp(holder: ViewHolder) {
        // Clears any picture, title and plus sign left from a recycled binding, and replaces its
        // click listener.
        holder.reset()
        holder.pictureView.setOnClickListener(NoOpClickListener)
    }

    private fun bindNewGroup(holder: ViewHolder) {
        holder.showAddFriend()
        holder.pictureView.setOnClickListener {
            newGroupClickListener?.invoke()
        }
    }

    private fun bindFavorite(holder: ViewHolder, item: MessageTarget) {

        // A recycled add-friend holder may still show the plus sign.
        holder.hidePlus()
        val gameTypes = GameTypeManager.getLatestGameTypes()

        // Kinds 1 and 2 use the addressee, kind 3 treats it as a PrivateGroup, and kind 4 uses the
        // game type whose id equals key; other kinds set neither picture nor title.
        when (item.kind) {
            1, 2 -> {
                PlayerPictures.setAddresseePicture(holder.pictureView, item.addressee)
                holder.titleView.text = item.addressee?.safeName
            }
            3 -> {
                PlayerPictures.setPrivateGroupPicture(holder.pictureView, item.addressee as PrivateGroup)
                holder.titleView.text = (item.addressee)?.safeName
            }
            4 -> {
                val gameType = gameTypes.firstOrNull { it.id == item.key }
                if (gameType != null) {
                    PlayerPictures.setDicePicture(holder.pictureView, gameType)
                    holder.titleView.text = gameType.localeData.title
                }
            }
        }

        // With taps at 10,000 ms and 10,300 ms, the second is dropped; a tap at 10,600 ms is
        // delivered.
        holder.pictureView.setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime > 500) {
                lastClickTime = SystemClock.elapsedRealtime()
                itemClickListener?.invoke(item)
            }
        }

    }

    inner class ViewHolder(rootView: View): RecyclerView.ViewHolder(rootView) {

        val pictureView: SimpleDraweeView = rootView.findViewById(R.id.picture_image_view)
        val titleView: TextView  = rootView.findViewById(R.id.title_text_view)
        val plusView: ImageView = rootView.findViewById(R.id.plus_image_view)

        init {
            // Set once per holder, since holders are reused across bindings.
            titleView.typeface = MainActivity.Fonts.instance.regularFont
        }

        fun reset() {
            pictureView.setActualImageResource(R.color.plato_light_gray)
            titleView.text = ""
            plusView.visibility = View.GONE
        }

        fun hidePlus() {
            plusView.visibility = View.GONE
        }

        fun showAddFriend() {
            pictureView.setActualImageResource(R.drawable.ic_favorite_add_friend)
            titleView.text = itemView.context.getText(R.string.plato_add_friend_title)
            plusView.visibility = View.VISIBLE
        }

    }

    inner class DiffCallback(
        private val oldItems: List<MessageTarget>,
        private val newItems: List<MessageTarget>
    ) : DiffUtil.Callback() {

        override fun getNewListSize(): Int {
            return newItems.size
        }

        override fun getOldListSize(): Int {
            return oldItems.size
        }

        /**
         * Called only for pairs that areItemsTheSame matched, so both items share a kind;
         * game-type items (kind 4) always count as unchanged, and the others compare name and
         * picture token.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]

            if (oldItem.kind == 4) {
                return true
            }

            return oldItem.addressee?.safeName == newItem.addressee?.safeName &&
                    oldItem.addressee?.pictureToken == newItem.addressee?.pictureToken
        }

        /**
         * Identity is the pair of kind and key, so the same key under different kinds counts as
         * different items.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]
            return oldItem.kind == newItem.kind && oldItem.key == newItem.key
        }

    }

    /**
     * Shared stateless listener that replaces an earlier click handler on blank cells.
     */
    object NoOpClickListener: View.OnClickListener {
        override fun onClick(view: View?) {
        }
    }

    companion object {
        /**
         * Threshold for the add-friend cell: lists of 0 to 3 items are small.
         */
        private fun isSmall(list: List<*>): Boolean = list.size < 4
        private fun isEmpty(list: List<*>): Boolean = list.isEmpty()
    }

}
