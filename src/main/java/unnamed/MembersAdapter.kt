/*
 * Shows group members, each with a picture, a name and a role label coloured by membership, and
 * reports taps through callback. Every list passed in, whether to the constructor or to
 * setMembers, is sorted by role with the highest ordinal first and then by safeName. setMembers
 * diffs the old sorted list against the new one, swaps the list, then dispatches the changes so
 * that RecyclerView updates only the rows that moved or changed.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.addressee.Individual
import com.belberix.rooms.PrivateMembership
import com.belberix.ui.full.MainActivity

internal class MembersAdapter(
    members: List<Member>,
    val callback: (Member) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var members: List<Member> = sortMembers(members)

    inner class MemberViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        val avatar: SimpleDraweeView = rootView.findViewById<View>(R.id.member_profile_picture) as SimpleDraweeView
        val nameView: TextView = rootView.findViewById<View>(R.id.member_name) as TextView
        val typeView: TextView = rootView.findViewById<View>(R.id.member_type) as TextView

        init {
            nameView.typeface = MainActivity.Fonts.semiboldFont
            typeView.typeface = MainActivity.Fonts.semiboldFont
        }

    }

    /**
     * Matches rows by user id. A row counts as unchanged only when membership, name and picture
     * token are all equal.
     */
    inner class MemberDiffCallback(
        private val oldList: List<Member>,
        private val newList: List<Member>
    ) : DiffUtil.Callback() {

        override fun getNewListSize(): Int = newList.size

        override fun getOldListSize(): Int = oldList.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].privateMembership == newList[newItemPosition].privateMembership &&
                    oldList[oldItemPosition].user.name == newList[newItemPosition].user.name &&
                    oldList[oldItemPosition].user.pictureToken == newList[newItemPosition].user.pictureToken
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Ids are compared through toString, so two ids with the same text count as the same
            // user.
            return oldList[oldItemPosition].user.id.toString() == newList[newItemPosition].user.id.toString()
        }

    }

    override fun getItemCount(): Int = members.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the layout id returned by getItemViewType, so it is inflated directly.
        val rootView = LayoutInflater
            .from(parent.context)
            .inflate(viewType, parent, false)

        return MemberViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MemberViewHolder
        val member = members[position]

        PlayerPictures.setAddresseePicture(viewHolder.avatar, member.user)
        viewHolder.nameView.text = member.user.name

        viewHolder.typeView.text = viewHolder.itemView.context.getText(member.privateMembership.nameResId)

        // A membership without its own colour is shown in dark gray.
        val colorRes = when {
            member.privateMembership.hasNoColor() -> R.color.plato_dark_gray
            else -> member.privateMembership.colorResId
        }

        viewHolder.typeView.setTextColor(ContextCompat.getColor(viewHolder.itemView.context, colorRes))

        // The listener captures the member bound here, so each rebind of a recycled view installs
        // a listener for its new member.
        viewHolder.itemView.setOnClickListener {
            this.callback.invoke(member)
        }
    }

    override fun getItemViewType(position: Int): Int = R.layout.item_view_group_member

    private fun sortMembers(list: List<Member>): List<Member> {
        return list.sortedWith(
            MemberNameComparator(
                MemberRoleComparator()
            )
        )
    }

    public fun setMembers(newItems: List<Member>) {
        val sortedList = sortMembers(newItems)
        val diffCallback = MemberDiffCallback(this.members, sortedList)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        // The list must be replaced before dispatching, because the dispatched notifications make
        // RecyclerView read the count and bind rows from this list.
        this.members = sortedList

        diffResult.dispatchUpdatesTo(this)
    }

    public data class Member(val user: Individual, val privateMembership: PrivateMembership)

    /**
     * Sorts by [PrivateMembership.ordinal], highest first
     */
    class MemberRoleComparator : Comparator<Member> {
        /**
         * The arguments are swapped so that the higher ordinal sorts first. With m1 at ordinal 2
         * and m2 at ordinal 0, compareValues(0, 2) is negative, so m1 comes first.
         */
        override fun compare(m1: Member, m2: Member): Int {
            return compareValues(
                m2.privateMembership.ordinal,
                m1.privateMembership.ordinal
            )
        }
    }

    /**
     * Sorts by [comparator], then by the user's safe name
     */
    class MemberNameComparator(
        private val comparator: Comparator<Member>
    ) : Comparator<Member> {
        override fun compare(m1: Member, m2: Member): Int {
            val comparisonResult = comparator.compare(m1, m2)

            // The name only breaks ties, so members with equal roles end up in name order.
            if (comparisonResult == 0) {
                return compareValues(m1.user.safeName, m2.user.safeName)
            }

            return comparisonResult
        }
    }

}
