/*
 * Feeds a RecyclerView list whose first two rows are fixed actions, adding a friend and inviting a
 * friend, followed by one row per friend in list order. getItemViewType picks the row kind from
 * the position alone. onCreateViewHolder inflates the matching layout. onBindViewHolder wires
 * click handlers that forward to the PlayWithCallback, and friend rows also get an avatar and safe
 * name.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.addressee.Individual
import com.belberix.ui.full.MainActivity

class PlayWithAdapter(
    private val friends: List<Individual>,
    private val callback: PlayWithCallback
) : RecyclerView.Adapter<ViewHolder>() {

    override fun getItemCount(): Int {
        // Two fixed action rows come before the friends. An empty friend list still gives 2 items,
        // and three friends give 5.
        return friends.size + 2
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The casts hold because onCreateViewHolder built the holder for the same view type that
        // getItemViewType reports here.
        if (getItemViewType(position) == ITEM_ADD_FRIEND) {
            bindAddFriend(holder as AddFriendViewHolder)
        } else if (getItemViewType(position) == ITEM_INVITE_FRIEND) {
            bindInviteFriend(holder as InviteFriendViewHolder)
        } else if (getItemViewType(position) == ITEM_FRIEND) {
            // Friends start at position 2, so position 2 shows friends[0] and position 4 shows
            // friends[2].
            val friend = friends[position - 2]
            bindFriend(holder as FriendViewHolder, friend)
        }
    }

    /**
     * A view type outside the three constants throws an IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            ITEM_ADD_FRIEND -> AddFriendViewHolder(
                inflate(parent, R.layout.item_gamehub_play_with_add_friend)
            )
            ITEM_INVITE_FRIEND -> InviteFriendViewHolder(
                inflate(parent, R.layout.item_gamehub_play_with_invite_friend)
            )
            ITEM_FRIEND -> FriendViewHolder(
                inflate(parent, R.layout.item_gamehub_play_with)
            )
            else -> throw IllegalArgumentException("Incorrect view type: $viewType")
        }
    }

    private fun bindAddFriend(holder: AddFriendViewHolder) {
        // The listener is set on every bind, replacing whatever a recycled view carried before.
        holder.itemView.setOnClickListener { callback.onAddFriendClicked() }
    }

    private fun bindInviteFriend(holder: InviteFriendViewHolder) {
        holder.itemView.setOnClickListener { callback.onInviteFriendClicked() }
    }

    /**
     * Avatar, name and listener are all reset on each bind, so a recycled row shows and reports
     * only the friend now at its position.
     */
    private fun bindFriend(holder: FriendViewHolder, friend: Individual) {
        PlayerPictures.setAddresseePicture(holder.avatarView, friend)
        holder.nameView.text = friend.safeName
        holder.itemView.setOnClickListener { callback.onFriendClicked(friend) }
    }

    /**
     * Row kind depends on position, not on data: 0 is add, 1 is invite, and every position from 2
     * up is a friend.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> ITEM_ADD_FRIEND
            1 -> ITEM_INVITE_FRIEND
            else -> ITEM_FRIEND
        }
    }

    interface PlayWithCallback {
        fun onAddFriendClicked()
        fun onInviteFriendClicked()
        fun onFriendClicked(friend: Individual)
    }

    /**
     * Only styles the label, because bindAddFriend makes the whole row the tap target.
     */
    inner class AddFriendViewHolder(itemView: View) : ViewHolder(itemView) {
        init {
            val label = itemView.findViewById<TextView>(R.id.add_friend_label)
            label.typeface = MainActivity.fonts.semiboldFont
        }
    }

    inner class InviteFriendViewHolder(itemView: View) : ViewHolder(itemView) {
        init {
            val label = itemView.findViewById<TextView>(R.id.invite_friend_label)
            label.typeface = MainActivity.fonts.semiboldFont
        }
    }

    /**
     * Looks up the avatar and name views once per holder, so each bind reuses them.
     */
    inner class FriendViewHolder(itemView: View) : ViewHolder(itemView) {
        val avatarView = itemView.findViewById<SimpleDraweeView>(R.id.avatar_view)
        val nameView = itemView.findViewById<TextView>(R.id.name_text_view)

        init {
            nameView.typeface = MainActivity.fonts.semiboldFont
        }
    }

    companion object {
        private const val ITEM_ADD_FRIEND = 1
        private const val ITEM_INVITE_FRIEND = 2
        private const val ITEM_FRIEND = 3

        /**
         * attachToRoot is false because the RecyclerView adds the row itself, while parent still
         * supplies the layout params.
         */
        private fun inflate(parent: ViewGroup, layout: Int): View {
            val inflater = LayoutInflater.from(parent.context)
            return inflater.inflate(layout, parent, false)
        }
    }
}
