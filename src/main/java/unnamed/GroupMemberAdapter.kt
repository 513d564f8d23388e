/*
 * Shows a selectable, name-sorted list of users with a check mark on each selected one. Selection
 * lives in a map keyed by user id, so it follows users rather than positions. updateUsers prunes
 * selections for users who are no longer present, sorts the new list, and diffs it against the
 * current one. Taps call toggleSelection, which flips membership, reports the new count and
 * rebinds that row.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.addressee.Individual
import com.belberix.ui.full.MainActivity
import plato.lib.common.UUID

class GroupMemberAdapter(private val onCountChanged: ((Int)->Unit)?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A LinkedHashMap keeps insertion order, but getSelectedUsers re-sorts by safeName, so that
     * order is never exposed.
     */
    private val selectedUsers = LinkedHashMap<UUID, Individual>()

    private var users: List<Individual> = emptyList()

    fun updateUsers(newUsers: List<Individual>) {
        // Drops selections whose id is absent from newUsers. For example, a selection of {A, B}
        // with newUsers [B, C] leaves only B. onCountChanged is not called for these removals.
        val toRemoveKeys = selectedUsers.keys.filter {
            val contains = newUsers.any {a -> a.id == it}
            !contains
        }

        for (key in toRemoveKeys) {
            selectedUsers.remove(key)
        }


        val newList = sortUsers(newUsers)

        // The diff runs old list against new list, matching by id and comparing name and picture
        // token.
        val diffCallback = UserDiffCallback(users, newList)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        // users must be replaced before dispatching, because the binds that dispatchUpdatesTo
        // triggers read from users.
        this.users = newList
        // Dispatch the updates to the adapter
        diffResult.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = users.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as UserViewHolder

        val user = users[position]
        PlayerPictures.setAddresseePicture(holder.pictureView, user)
        holder.titleView.text = user.safeName

        // The check mark depends only on whether the map holds the id, so a selection survives
        // list reordering.
        holder.checkView.visibility = if (selectedUsers.containsKey(user.id)) {
            View.VISIBLE
        } else View.GONE



        holder.itemView.setOnClickListener {
            // The position is read at click time, not captured at bind time, because diffs can
            // move a row after it is bound. NO_POSITION means the holder is not currently at a
            // valid position, so the click is ignored.
            val currentPosition = holder.adapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                toggleSelection(currentPosition, user)
            }
        }

    }

    fun toggleSelection(position: Int, user: Individual) {
        // remove returns null when the id was not selected, so that case adds it. Otherwise
        // removing it was the toggle.
        if (selectedUsers.remove(user.id) == null) {
            selectedUsers[user.id] = user
        }


        // The count is reported after the map changes, so it is the new size; for example, 1 after
        // selecting a first user.
        onCountChanged?.invoke(selectedUsers.size)
        notifyItemChanged(position)
    }

    /**
     * Returns a new list sorted by safeName, regardless of the order in which users were selected.
     */
    fun getSelectedUsers(): List<Individual> = selectedUsers.values.sortedBy { it.safeName }


    private fun sortUsers(users: List<Individual>) = users
            .sortedWith(NameComparator())


    /**
     * The layout resource id serves as the view type, and onCreateViewHolder inflates it directly.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.partial_group_user
    }

    inner class UserDiffCallback(
            private val oldUserList: List<Individual>,
            private val newUserList: List<Individual>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldUserList.size

        override fun getNewListSize(): Int = newUserList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldUserList[oldItemPosition].id == newUserList[newItemPosition].id

        /**
         * Only name and pictureToken count as content, so changes to other user fields do not
         * rebind an existing row after a diff.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldUserList[oldItemPosition].name == newUserList[newItemPosition].name &&
                        oldUserList[oldItemPosition].pictureToken == newUserList[newItemPosition].pictureToken
    }

    class UserViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val pictureView: SimpleDraweeView = rootView.findViewById(R.id.plato_create_group_friends_picture)
        val titleView: TextView = rootView.findViewById(R.id.plato_create_group_friends_title)
        val checkView: ImageView = rootView.findViewById(R.id.plato_create_group_check)
        init {
            titleView.typeface = MainActivity.fonts.instance.semiboldFont
        }

    }
}
