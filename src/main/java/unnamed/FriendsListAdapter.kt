/*
 * Shows a list of friends in a RecyclerView, each row with picture, name and effects, and reports
 * taps through the onFriendClicked callback. The list is held in one field that setFriends swaps
 * wholesale, so every change triggers a full rebind rather than a diff. Stable ids are enabled, so
 * getItemId must return the same value for the same friend across updates.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.addressee.Individual
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

class FriendsListAdapter(
        friends: List<Individual>,
        private val onFriendClicked: (Individual)->Unit
) : RecyclerView.Adapter<FriendsListAdapter.FriendViewHolder>() {

    private var friends: List<Individual> = friends

    init {
        setHasStableIds(true)
    }

    override fun getItemCount() = friends.size

    /**
     * The id is turned into a string, hashed to an Int, then widened to Long, so equal ids always
     * give the same item id.
     */
    override fun getItemId(position: Int) = friends[position].id.toString().hashCode().toLong()

    override fun onBindViewHolder(holder: FriendViewHolder, position: Int) {
        val friend = friends[position]
        PlayerPictures.setAddresseePicture(holder.pictureView, friend)
        holder.nameView.text = Util.getAddresseeName(friend, holder.itemView.context)

        // Runs on every bind because holders are reused, so effects from a previous friend are
        // hidden before the new collection is set.
        holder.effectsLayout.hideEffects()
        holder.effectsLayout.setCollection(friend.effects)

        // The listener captures the friend bound at this moment; a later rebind replaces it with
        // the new row's friend.
        holder.clickArea.setOnClickListener { onFriendClicked(friend) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_friends_list_friend, parent, false)
        return FriendViewHolder(view)
    }

    fun setFriends(newFriends: List<Individual>) {
        this.friends = newFriends
        // Every row is rebound after this call, since no per-item change information is computed.
        notifyDataSetChanged()
    }

    inner class FriendViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val headerTextView: TextView = rootView.findViewById(R.id.header_text_view)
        val pictureView: SimpleDraweeView = rootView.findViewById(R.id.friend_picture_image_view)
        val nameView: TextView = rootView.findViewById(R.id.friend_name_text_view)
        val effectsLayout: UserEffectsLayout = rootView.findViewById(R.id.user_effects_layout)
        val clickArea: View = rootView.findViewById(R.id.click_area_view)

        init {
            // The header is hidden once per holder, so no bound row ever shows it.
            headerTextView.visibility = View.GONE
            nameView.typeface = MainActivity.fonts.instance.semiboldFont
        }
    }
}
