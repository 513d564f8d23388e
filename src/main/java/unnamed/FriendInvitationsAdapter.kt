/*
 * Shows a RecyclerView list of friend invitations in two row kinds: received invitations (view
 * type 1, with accept and decline buttons) and sent invitations (view type 2, long-clickable). The
 * constructor and updateItems both rebuild the private items list from Individual records through
 * populate, which sorts each record by its friendStatus. updateItems keeps the previous list so
 * DiffUtil can compare the two and dispatch only the changes. onCreateViewHolder inflates and
 * wraps one layout per view type, and onBindViewHolder casts the holder and item to the matching
 * pair before binding them. Every user action, and the pending-requests query, goes to the
 * InvitationListener passed in.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.addressee.Individual
import com.belberix.friends.Friend
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

class FriendInvitationsAdapter(invitedFriends: List<Individual>, private val listener: InvitationListener): RecyclerView.Adapter<FriendInvitationsAdapter.InvitationViewHolder>() {
    /**
     * Row models in display order. Only the row at index 0 carries isFirst = true.
     */
    private var items: MutableList<InvitationItem> = mutableListOf()

    companion object {
        // The parent is passed so the row gets its layout params, but the view is not attached,
        // because RecyclerView attaches rows itself.
        private fun inflate(group: ViewGroup, layoutId: Int): View {
            val context = group.context
            return LayoutInflater.from(context).inflate(layoutId, group, false)
        }
    }

    init {
        populate(invitedFriends)
    }

    fun updateItems(newInvitedFriends: List<Individual>) {
        val oldItems = items

        // populate assigns a fresh list rather than clearing this one, so oldItems still holds the
        // previous rows for the diff.
        populate(newInvitedFriends)

        // Runs synchronously on the calling thread. If the old list was empty, every new row is
        // reported as an insertion.
        val diffResult = DiffUtil.calculateDiff(InvitationDiffCallback(oldItems, items))
        diffResult.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The codes 1 and 2 returned here must match the cases in onCreateViewHolder and
        // onBindViewHolder.
        return items[position].getViewType()
    }

    private fun populate(invitedFriends: List<Individual>) {
        items = mutableListOf()

        for ((index, individual) in invitedFriends.withIndex()) {
            // Any status other than INVITED_TO_ME becomes a from-me row.
            val status = Friend.InviteStatus.fromOrdinal(individual.friendStatus)

            // isFirst ignores the row kind. For records [to-me, from-me], only the to-me row at
            // index 0 gets isFirst.
            val newItem = if (status == Friend.InviteStatus.INVITED_TO_ME) {
                InvitationToMeItem(individual, index == 0)
            } else {
                InvitationFromMeItem(individual, index == 0)
            }

            items.add(newItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvitationViewHolder {
        // Any type other than 1 or 2 throws, so a new item kind needs both a layout here and a
        // holder below.
        val inflatedView = when (viewType) {
            1 -> inflate(parent, R.layout.item_friend_invitation_to_me)
            2 -> inflate(parent, R.layout.item_friend_invitation_from_me)
            else -> throw Throwable("Incorrect item type: $viewType")
        }

        return when (viewType) {
            1 -> InvitationToMeViewHolder(inflatedView)
            2 -> InvitationFromMeViewHolder(inflatedView)
            else -> throw Throwable("Incorrect item type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: InvitationViewHolder, position: Int) {
        // The type is read again from items, so these casts hold as long as the holder was created
        // for the same position's type.
        val viewType = getItemViewType(position)

        when (viewType) {
            1 -> {
                val viewHolder = holder as InvitationToMeViewHolder
                val item = items[position] as InvitationToMeItem

                bindInvitationToMe(viewHolder, item)
            }
            2 -> {
                val viewHolder = holder as InvitationFromMeViewHolder
                val item = items[position] as InvitationFromMeItem

                bindInvitationFromMe(viewHolder, item)
            }
        }
    }

    private fun bindInvitationToMe(holder: InvitationToMeViewHolder, item: InvitationToMeItem) {
        bindCommon(holder, item.invitedFriend, item.isFirst)

        // Listeners are replaced on every bind because holders are recycled. Each lambda captures
        // the item currently bound.
        holder.declineButton.setOnClickListener {
            listener.onAcceptOrDecline(item.invitedFriend, false)
        }

        holder.acceptButton.setOnClickListener {
            listener.onAcceptOrDecline(item.invitedFriend, true)
        }
    }

    private fun bindInvitationFromMe(holder: InvitationFromMeViewHolder, item: InvitationFromMeItem) {
        bindCommon(holder, item.invitedFriend, item.isFirst)

        holder.itemView.setOnLongClickListener {
            listener.onItemLongClicked(item.invitedFriend)
            // Returning true consumes the long press, so the click listener from bindCommon does
            // not also fire.
            true
        }
    }

    private fun bindCommon(holder: InvitationViewHolder, invitedFriend: Individual, isFirst: Boolean) {
        // The flag is false only for the first row while the listener reports pending requests.
        // For example, isFirst=true with hasPendingRequests()=true gives false, and any other row
        // gives true.
        val useAnimatedImage = !isFirst || !listener.hasPendingRequests()
        PlayerPictures.setAddresseePicture(holder.imageView, invitedFriend, useAnimatedImage)
        val name = Util.getAddresseeName(invitedFriend, holder.itemView.context)
        holder.nameView.text = name

        holder.effectsLayout.setCollection(invitedFriend.effects)

        // Set for both row kinds. To-me rows additionally get button listeners.
        holder.itemView.setOnClickListener {
            listener.onItemClicked(invitedFriend)
        }
    }

    /**
     * getViewType is the only source of type codes, for both the adapter and the diff callback.
     */
    private interface InvitationItem {
        fun getViewType(): Int
    }

    private class InvitationToMeItem(val invitedFriend: Individual, val isFirst: Boolean): InvitationItem {
        override fun getViewType(): Int {
            return 1
        }
    }

    private class InvitationFromMeItem(val invitedFriend: Individual, val isFirst: Boolean): InvitationItem {
        override fun getViewType(): Int {
            return 2
        }
    }

    /**
     * hasPendingRequests is queried each time any row is bound.
     */
    interface InvitationListener {
        fun onAcceptOrDecline(request: Individual, isAccept: Boolean)
        fun hasPendingRequests(): Boolean
        fun onItemLongClicked(invitedFriend: Individual)
        fun onItemClicked(invitedFriend: Individual)
    }

    private class InvitationDiffCallback(private val oldItems: List<InvitationItem>, private val newItems: List<InvitationItem>): DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }

        /**
         * Identity is the row kind plus the Individual id. A row whose kind flips is reported as a
         * removal and an insertion, not a change.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldViewType = oldItems[oldItemPosition].getViewType()
            val newViewType = newItems[newItemPosition].getViewType()
            if (oldViewType != newViewType)
                return false

            val same = when (oldViewType) {
                1 -> areSameToMeInvitee(oldItemPosition, newItemPosition) // if invitee changed
                2 -> areSameFromMeInvitee(oldItemPosition, newItemPosition)
                else -> false
            }

            return same
        }

        private fun areSameToMeInvitee(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldInvitee = (oldItems[oldItemPosition] as InvitationToMeItem).invitedFriend
            val newInvitee = (newItems[newItemPosition] as InvitationToMeItem).invitedFriend

            return oldInvitee.id == newInvitee.id
        }

        private fun areSameFromMeInvitee(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldInvitee = (oldItems[oldItemPosition] as InvitationFromMeItem).invitedFriend
            val newInvitee = (newItems[newItemPosition] as InvitationFromMeItem).invitedFriend

            return oldInvitee.id == newInvitee.id
        }

        /**
         * DiffUtil calls this only for pairs that areItemsTheSame accepted, so both sides share a
         * type and the casts below hold.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val same = when (oldItems[oldItemPosition].getViewType()) {
                1 -> areContentsSameToMe(oldItemPosition, newItemPosition) // if same content
                2 -> areContentsSameFromMe(oldItemPosition, newItemPosition)
                else -> false
            }

            return same
        }

        private fun areContentsSameToMe(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition] as InvitationToMeItem
            val newItem = newItems[newItemPosition] as InvitationToMeItem
            // A change in isFirst forces a rebind, so bindCommon recomputes the picture flag when
            // a row moves into or out of index 0.
            if (oldItem.isFirst != newItem.isFirst)
                return false

            return isSameInvitation(oldItem.invitedFriend, newItem.invitedFriend)
        }

        private fun areContentsSameFromMe(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition] as InvitationFromMeItem
            val newItem = newItems[newItemPosition] as InvitationFromMeItem
            if (oldItem.isFirst != newItem.isFirst)
                return false

            return isSameInvitation(oldItem.invitedFriend, newItem.invitedFriend)
        }

        /**
         * Compares only the fields that bindCommon displays: name, picture token, and effects by
         * their string form.
         */
        private fun isSameInvitation(oldInvitedFriend: Individual, newInvitedFriend: Individual): Boolean {
            return oldInvitedFriend.safeName == newInvitedFriend.safeName &&
                    oldInvitedFriend.pictureToken == newInvitedFriend.pictureToken && // if profile picture changed
                    oldInvitedFriend.effects.toString() == newInvitedFriend.effects.toString() // if effects changed
        }
    }

    /**
     * Both row layouts must contain these three IDs. Lookups happen once per holder, not on every
     * bind.
     */
    open class InvitationViewHolder(rootView: View): RecyclerView.ViewHolder(rootView) {
        val imageView: SimpleDraweeView = this.itemView.findViewById(R.id.invited_friend_image)
        val nameView: TextView = this.itemView.findViewById(R.id.invited_friend_name)
        val effectsLayout: UserEffectsLayout = this.itemView.findViewById(R.id.user_effects_layout)

        init {
            nameView.typeface = MainActivity.Fonts.semiboldFont
        }
    }

    class InvitationFromMeViewHolder(rootView: View): InvitationViewHolder(rootView) {
        init {
            // Only the font is set here; this row kind keeps no reference to the request text.
            val requestView = this.itemView.findViewById<TextView>(R.id.invited_friend_request)
            requestView.typeface = MainActivity.Fonts.regularFont
        }
    }

    class InvitationToMeViewHolder(rootView: View): InvitationViewHolder(rootView) {
        /**
         * Only the to-me layout needs these IDs, since only this holder looks them up.
         */
        val declineButton: FrameLayout = this.itemView.findViewById(R.id.invited_friend_decline)
        val acceptButton: FrameLayout = this.itemView.findViewById(R.id.invited_friend_accept)
    }
}
