/*
 * Shows a list of individuals, each row with picture, name and effects, and calls onUserClicked
 * when a row is tapped. setFriends sorts the incoming list with sortActives, diffs it against the
 * current list through DiffCallback, then swaps the backing list and dispatches the changes.
 * updateIndividual finds a row by publicId and either sends a modified copy of the list through
 * setFriends or replaces that row in place.
 */
package com.belberix.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Individual
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util
import unnamed.PlayerPictures

class PublicGroupActivesAdapter(
  private val onUserClicked: ((Individual) -> Unit)
) : RecyclerView.Adapter<PublicGroupActivesAdapter.ActiveViewHolder>() {

  /**
   * Always replaced as a whole and never mutated in place; replaceIndividual works on a copy.
   */
  private var activesList: List<Individual> = ArrayList()

  override fun getItemCount() = activesList.size

  fun setFriends(newFriendsList: List<Individual>) {
    val oldList = activesList
    val newList = sortActives(newFriendsList)
    // DiffCallback takes the new list first and the old list second.
    val diffResult = DiffUtil.calculateDiff(DiffCallback(newList, oldList))
    // The list must be swapped before dispatching, because the rebinds that dispatchUpdatesTo
    // triggers read activesList.
    activesList = newList
    diffResult.dispatchUpdatesTo(this)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActiveViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group_actives, parent, false)
    return ActiveViewHolder(view)
  }

  override fun onBindViewHolder(holder: ActiveViewHolder, position: Int) {
    val individual = activesList[position]

    PlayerPictures.setAddresseePicture(holder.pictureImageView, individual)
    holder.nameTextView.text = Util.getAddresseeName(individual, holder.itemView.context)
    // The listener captures the individual bound here; each rebind installs a new one.
    holder.itemView.setOnClickListener { onUserClicked(individual) }
    holder.userEffectsLayout.setCollection(individual.effects)
  }

  fun updateIndividual(updatedIndividual: Individual) {
    // Rows are matched by publicId here, while DiffCallback matches them by id; an unknown
    // individual is ignored.
    val index = activesList.indexOfFirst { it.publicId == updatedIndividual.publicId }
    if (index == -1) return

    // Changed effects go through the full sort and diff. Otherwise the row keeps its index, the
    // list is not re-sorted here, and only that row is redrawn.
    if (!updatedIndividual.effects.hasSameEffectsAs(activesList[index].effects)) {
      setFriends(replaceIndividual(updatedIndividual, index))
    } else {
      activesList = replaceIndividual(updatedIndividual, index)
      notifyItemChanged(index)
    }
  }

  /**
   * Returns a new list with the entry at index replaced; activesList changes only if the caller
   * assigns the result. An index outside the list throws IndexOutOfBoundsException.
   */
  fun replaceIndividual(
    updatedIndividual: Individual,
    index: Int
  ): List<Individual> = activesList.toMutableList().apply {
    this[index] = updatedIndividual
  }.toList()

  // ------------------------------------------------
  // UTILS
  // ------------------------------------------------

  inner class ActiveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val pictureImageView: SimpleDraweeView = itemView.findViewById(R.id.picture_image_view)
    val nameTextView: TextView = itemView.findViewById(R.id.name_text_view)
    val userEffectsLayout: UserEffectsLayout = itemView.findViewById(R.id.user_effects_layout)

    init {
      nameTextView.typeface = MainActivity.Fonts.instance.semiboldFont
    }
  }

  inner class DiffCallback(
    var newFriendList: List<Individual>,
    var oldFriendList: List<Individual>
  ) : DiffUtil.Callback() {

    override fun getOldListSize() = oldFriendList.size

    override fun getNewListSize() = newFriendList.size

    /**
     * Rows with equal id are treated as the same row, so DiffUtil moves or updates them instead of
     * removing and reinserting them.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
      oldFriendList[oldItemPosition].id == newFriendList[newItemPosition].id

    /**
     * Only the name, effects and picture token are compared, so a change to any other field does
     * not rebind the row.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
      val oldFriend = oldFriendList[oldItemPosition]
      val newFriend = newFriendList[newItemPosition]

      if (oldFriend.safeName != newFriend.safeName) return false
      if (!oldFriend.effects.hasSameEffectsAs(newFriend.effects)) return false
      if (oldFriend.pictureToken != newFriend.pictureToken) return false

      return true
    }
  }

  /**
   * In sortActives, false sorts before true, so a row matching the current user by id or publicId
   * comes first, and the negated counts put larger counts first. For example, the current user
   * with 0 unlimited levels, A with 2 and B with 0 sort as current user, A, B. The sort is stable,
   * so ties keep their input order.
   */
  companion object {

    // The current user comes first, then higher rank, then more effects
    fun sortActives(newList: List<Individual>) = newList.sortedWith(
      compareBy(
        { App.me.id != it.id && App.me.publicId != it.publicId },
        { -it.effects.countUnlimitedLevels() },
        { -it.effects.userEffects.size }
      )
    )
  }
}
