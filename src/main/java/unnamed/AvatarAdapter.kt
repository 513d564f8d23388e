/*
 * Shows built-in avatar images, one per position, and lets the user pick at most one. The item
 * count and each image come from resources and PlayerPictures, chosen by avatarsType. Selection is
 * kept in selectedItems together with selectedPosition. A click toggles the tapped item and clears
 * any earlier pick, then reports through onItemSelected whether something is now selected.
 */
package unnamed

import android.content.res.Resources
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.ui.full.AvatarFragment

class AvatarAdapter(
    private val resources: Resources,
    private val avatarsType: AvatarFragment.AvatarsType,
    private val onItemSelected: (isSelected: Boolean) -> Unit

) : RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder>() {

    private val selectedItems = SparseBooleanArray()
    /**
     * Adapter position of the current pick, or -1 when nothing is selected. It can be read from
     * outside but is only changed by the click handler.
     */
    var selectedPosition = -1
        private set

    override fun getItemCount(): Int {
        // Any type other than INDIVIDUAL uses the group count, which matches the fallback in
        // getAvatarResId.
        return when {
            avatarsType == AvatarFragment.AvatarsType.INDIVIDUAL ->
                resources.getInteger(R.integer.plato_user_avatars_total)
            else -> resources.getInteger(R.integer.plato_group_avatars)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.plato_list_item_avatar, parent, false)
        return AvatarViewHolder(view)
    }

    private fun getAvatarResId(position: Int): Int {
        return when (avatarsType) {
            AvatarFragment.AvatarsType.INDIVIDUAL -> PlayerPictures.getUserDrawableId(position)
            else -> PlayerPictures.getPrivateGroupDrawableId(position)
        }
    }

    override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
        val res = holder.itemView.resources
        val roundingParams = RoundingParams.asCircle()

        val generic = holder.avatarImage.hierarchy
        generic.setRoundingParams(roundingParams)

        val avatarResId = getAvatarResId(position)
        val uri = PlayerPictures.getResourceUri(res, avatarResId)
        holder.avatarImage.setImageURI(uri)

        // The bound state comes from selectedItems, so a recycled view shows the selection of its
        // new position.
        val isSelected = selectedItems.get(position, false)
        holder.selectedIndicator.visibility = when {
            isSelected -> View.VISIBLE
            else -> View.GONE
        }

        holder.avatarImage.isSelected = isSelected
        holder.avatarImage.setOnClickListener {
            // Reads holder.adapterPosition at click time rather than the position captured when
            // the view was bound.
            val selected = selectedItems.get(holder.adapterPosition, false)
            if (selected) {
                selectedItems.delete(holder.adapterPosition)
                holder.avatarImage.isSelected = false

                selectedPosition = -1
                onItemSelected.invoke(false)
            } else {
                selectedItems.put(holder.adapterPosition, true)
                holder.avatarImage.isSelected = true

                // Deselects and redraws the earlier pick so that at most one item is marked. For
                // example, tapping 5 while 2 is selected deletes 2, rebinds it, then records 5.
                if (selectedPosition > -1) {
                    selectedItems.delete(selectedPosition)
                    notifyItemChanged(selectedPosition)
                }
                selectedPosition = holder.adapterPosition

                onItemSelected.invoke(true)
            }

            notifyItemChanged(position)
        }
    }

    inner class AvatarViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        val avatarImage: SimpleDraweeView = rootView.findViewById(R.id.plato_avatarList_avatar)
        val selectedIndicator: ImageView = rootView.findViewById(R.id.plato_avatar_selected_indicator)
    }

    companion object

}
