/*
 * Shows each PlatoUser as a row with its platoId and passes row taps to the OnUserClickListener
 * given at construction. The items list is the only data source. updateItems diffs the current
 * list against the new one before swapping it in, then dispatches the changes, so RecyclerView
 * updates only the rows that differ.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.plato.android.R
import com.belberix.ui.full.MainActivity

class BlockedUsersAdapter(
    blockedUsers: List<PlatoUser>,
    private val listener: OnUserClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
     var items: List<PlatoUser> = blockedUsers

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
        val h = holder as ViewHolder
        val item = items[position]
        h.nameView.text = item.platoId
        // The listener is reset on every bind, so a recycled row reports the user now bound to it.
        h.itemView.setOnClickListener {
            listener.onUserClicked(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_blocked_user, parent, false)
        return ViewHolder(view)
    }

    fun updateItems(newItems: List<PlatoUser>) {

        // The diff must be computed before items is replaced, because the callback compares the
        // old list with the new one.
        val diffCallback = DiffCallback(items, newItems)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        items = newItems

        diffResult.dispatchUpdatesTo(this)
    }

    inner class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val nameView: TextView = rootView.findViewById(R.id.blocked_user)

        init {
            nameView.typeface =
                MainActivity.Fonts.instance.regularFont
        }
    }

    interface OnUserClickListener {
        fun onUserClicked(user: PlatoUser)
    }

    inner class DiffCallback(
        private val oldList: List<PlatoUser>,
        private val newList: List<PlatoUser>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size

        /**
         * Items are matched by equals, but contents compare only platoId, so a matched user whose
         * platoId changed is rebound.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition] == newList[newItemPosition]

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].platoId == newList[newItemPosition].platoId
    }
}
