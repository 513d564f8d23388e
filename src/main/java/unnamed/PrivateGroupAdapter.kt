/*
 * RecyclerView adapter that lists private groups, with each row showing the group picture and safe
 * name. Taps go to the onGroupClicked selector. Each view holder looks up its views once, and
 * binding then fills them for each position.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.rooms.PrivateGroup
import com.belberix.ui.full.MainActivity

class PrivateGroupAdapter(
        private val groups: List<PrivateGroup>,
        private val onGroupClicked: Selector<PrivateGroup, Unit>
) : RecyclerView.Adapter<PrivateGroupAdapter.GroupViewHolder>() {

    override fun getItemCount(): Int {
        return groups.size
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val privateGroup = groups[position]

        PlayerPictures.setPrivateGroupPicture(holder.avatar, privateGroup)

        holder.nameText.setText(privateGroup.safeName)

        // Rebinding replaces the listener, so a recycled row always reports the group it currently
        // shows.
        holder.itemView.setOnClickListener { onGroupClicked.select(privateGroup) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gamehub_play_with, parent, false)

        return GroupViewHolder(view)
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: SimpleDraweeView

        val nameText: TextView

        /**
         * The view lookups and the semibold typeface happen once per holder, not on every bind.
         */
        init {
            avatar = itemView.findViewById(R.id.avatar_view)
            nameText = itemView.findViewById(R.id.name_text_view)

            nameText.setTypeface(MainActivity.Fonts.instance.semiboldFont)
        }
    }
}
