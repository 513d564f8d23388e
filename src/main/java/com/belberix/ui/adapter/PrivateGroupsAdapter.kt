/*
 * Shows a RecyclerView list that mixes joined private groups, pending group invitations and native
 * ad rows. Groups are wrapped into ListItem rows by their status, then ad rows are inserted at the
 * positions the ads loader reserves. Each row's viewType picks the holder in onCreateViewHolder
 * and the binder in onBindViewHolder. updateGroups rebuilds the list and lets DiffUtil dispatch
 * row changes against the previous one. Ad rows are refreshed by searching the current items, and
 * taps go back through Listener.
 */
package com.belberix.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.belberix.ads.NativeAdsLoader
import com.belberix.rooms.PrivateGroup
import com.belberix.ui.full.MainActivity
import com.belberix.ui.recyclerview.nativeAd.NativeAdHolder
import com.plato.android.R
import unnamed.PlayerPictures

class PrivateGroupsAdapter(activity: Activity, privateGroups: List<PrivateGroup>, private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Replaced with a new list by setItems rather than edited in place, so updateGroups can keep
	 * the previous list for diffing.
	 */
	private var items: MutableList<ListItem> = mutableListOf()

	private val adFrequency = activity.resources.getInteger(R.integer.native_ad_item_frequency)

	/**
	 * The callback gets an ad index, which is stored in AdItem.position, not an adapter position,
	 * so it searches items for the matching ad row and skips the refresh if no row holds that ad.
	 */
	private val adsLoader = NativeAdsLoader(activity, R.string.mopub_native_unit_room_list, 0, adFrequency) { position ->
		// Refresh the row showing the ad with this index
		val index = items.indexOfFirst { it is AdItem && it.position == position }
		if (index != -1) {
			notifyItemChanged(index)
		}
	}

	/**
	 * Must stay below the adsLoader declaration: initializers run in order, and setItems reaches
	 * adsLoader through insertAdItems.
	 */
	init {
		setItems(privateGroups)
	}

	override fun getItemCount(): Int {
		return items.size
	}

	override fun getItemViewType(position: Int): Int {
		return items[position].viewType
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// The casts hold because each row class returns a fixed viewType, so the type read here
		// always matches the row's class.
		when (getItemViewType(position)) {
			TYPE_GROUP -> bindPublicGroup(holder as PublicGroupHolder, (items[position] as PrivateGroupItem).group)
			TYPE_INVITATION -> bindInvitedGroup(holder as InvitedGroupHolder, (items[position] as PrivateGroupInvitationItem).group)
			TYPE_AD -> bindAdItem(holder as NativeAdHolder, (items[position] as AdItem).position)
		}
	}

	/**
	 * Any viewType other than TYPE_GROUP or TYPE_INVITATION, which here means TYPE_AD, gets a
	 * NativeAdHolder.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when (viewType) {
			TYPE_GROUP -> PublicGroupHolder(inflate(parent, R.layout.item_public_group))
			TYPE_INVITATION -> InvitedGroupHolder(inflate(parent, R.layout.item_group_invite))
			else -> NativeAdHolder(parent)
		}
	}

	private fun setItems(privateGroups: List<PrivateGroup>) {
		items = mutableListOf()
		for (group in privateGroups) {
			// Only Status.DEFAULT becomes a joined-group row; every other status is shown as an
			// invitation with accept and decline buttons.
			items.add(if (group.status == PrivateGroup.Status.DEFAULT) PrivateGroupItem(group) else PrivateGroupInvitationItem(group))
		}
		insertAdItems()
	}

	fun updateGroups(newPrivateGroups: List<PrivateGroup>) {
		val oldItems = items
		setItems(newPrivateGroups)
		// Runs after items has been replaced, so the callback compares the saved old list with the
		// freshly built one, ad rows included.
		val diff = DiffUtil.calculateDiff(GroupDiffCallback(oldItems, items))
		diff.dispatchUpdatesTo(this)
	}

	fun notifyAdItemsChanged() {
		items.forEachIndexed { index, item ->
			if (item is AdItem) {
				notifyItemChanged(index)
			}
		}
	}

	private fun insertAdItems() {
		if (NativeAdsLoader.isAdsDisabled()) {
			return
		}
		// Insert an ad item at each position the loader reserves
		val adCount = adsLoader.getAdCount(items.size)
		// Ads are added in ascending index order and each add shifts later rows down by one. For
		// example, with reserved positions 3 and 8, the second ad goes to index 8 of the list that
		// already holds the first ad at 3.
		for (adIndex in 0 until adCount) {
			val insertedAtPosition = adsLoader.getAdPosition(adIndex)
			items.add(insertedAtPosition, AdItem(adIndex))
		}
	}

	private fun bindPublicGroup(holder: PublicGroupHolder, group: PrivateGroup) {
		holder.itemView.setOnClickListener { listener.onGroupClick(group) }
		holder.titleView.text = group.name
		holder.textView.text = group.description
		PlayerPictures.setPrivateGroupPicture(holder.pictureView, group)
	}

	private fun bindInvitedGroup(holder: InvitedGroupHolder, group: PrivateGroup) {
		holder.titleView.text = group.name
		holder.textView.text = group.description
		PlayerPictures.setPrivateGroupPicture(holder.pictureView, group)
		// After either button is tapped, both handlers are cleared so the row takes a single
		// answer; they come back only when the row is bound again.
		holder.acceptView.setOnClickListener {
			listener.onGroupAccept(group)
			holder.acceptView.setOnClickListener(null)
			holder.declineView.setOnClickListener(null)
		}
		holder.declineView.setOnClickListener {
			listener.onGroupDecline(group)
			holder.acceptView.setOnClickListener(null)
			holder.declineView.setOnClickListener(null)
		}
	}

	private fun bindAdItem(holder: NativeAdHolder, position: Int) {
		val ad = adsLoader.getAd(position)
		holder.bindAd(ad)
	}

	fun notifyGroupChanged(privateGroup: PrivateGroup) {
		// Matches by PrivateGroup equality, so a group whose equality no longer matches any stored
		// group leaves the list unchanged.
		val index = items.indexOfFirst { (it is PrivateGroupItem && it.group == privateGroup) || (it is PrivateGroupInvitationItem && it.group == privateGroup) }
		if (index != -1) {
			notifyItemChanged(index)
		}
	}

	class PrivateGroupInvitationItem(val group: PrivateGroup) : ListItem {
		override val viewType: Int get() = TYPE_INVITATION
	}

	class PrivateGroupItem(val group: PrivateGroup) : ListItem {
		override val viewType: Int get() = TYPE_GROUP
	}

	/**
	 * Holds the ad index passed to the loader, not the row's index in the adapter.
	 */
	class AdItem(val position: Int) : ListItem {
		override val viewType: Int get() = TYPE_AD
	}

	interface ListItem {
		val viewType: Int
	}

	interface Listener {
		fun onGroupAccept(group: PrivateGroup)
		fun onGroupDecline(group: PrivateGroup)
		fun onGroupClick(group: PrivateGroup)
	}

	inner class PublicGroupHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
		private val activesView: TextView = rootView.findViewById(R.id.plato_group_actives)
		val pictureView: SimpleDraweeView = rootView.findViewById(R.id.plato_group_picture)
		val titleView: TextView = rootView.findViewById(R.id.plato_group_title)
		val textView: TextView = rootView.findViewById(R.id.plato_group_text)

		init {
			// The actives count shown by this shared layout is always hidden for private groups.
			activesView.visibility = View.GONE
			titleView.typeface = MainActivity.Fonts.instance.semiboldFont
			textView.typeface = MainActivity.Fonts.instance.regularFont
		}
	}

	inner class InvitedGroupHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
		val pictureView: SimpleDraweeView = rootView.findViewById(R.id.plato_group_picture)
		val titleView: TextView = rootView.findViewById(R.id.plato_group_title)
		val textView: TextView = rootView.findViewById(R.id.plato_group_text)
		val acceptView: FrameLayout = rootView.findViewById(R.id.invited_group_accept)
		val declineView: FrameLayout = rootView.findViewById(R.id.invited_group_decline)

		init {
			titleView.typeface = MainActivity.Fonts.instance.semiboldFont
			textView.typeface = MainActivity.Fonts.instance.regularFont
		}
	}

	inner class GroupDiffCallback(private val oldPrivateGroups: List<ListItem>, private val newPrivateGroups: List<ListItem>) : DiffUtil.Callback() {

		override fun getNewListSize(): Int = newPrivateGroups.size

		override fun getOldListSize(): Int = oldPrivateGroups.size

		/**
		 * A group compares by its shown fields, not identity, so a renamed group counts as a
		 * different row. Any two ad rows count as the same row, and their indexes are compared in
		 * areContentsTheSame.
		 */
		override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
			val oldItem = oldPrivateGroups[oldItemPosition]
			val newItem = newPrivateGroups[newItemPosition]
			return oldItem is PrivateGroupItem && newItem is PrivateGroupItem && hasSameContent(oldItem.group, newItem.group)
				|| oldItem is PrivateGroupInvitationItem && newItem is PrivateGroupInvitationItem && hasSameContent(oldItem.group, newItem.group)
				|| oldItem is AdItem && newItem is AdItem
		}

		override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
			val oldItem = oldPrivateGroups[oldItemPosition]
			val newItem = newPrivateGroups[newItemPosition]
			// Reached only for rows areItemsTheSame matched; groups compare by PrivateGroup
			// equality, ad rows by ad index.
			return oldItem is PrivateGroupItem && newItem is PrivateGroupItem && oldItem.group == newItem.group
				|| oldItem is PrivateGroupInvitationItem && newItem is PrivateGroupInvitationItem && oldItem.group == newItem.group
				|| oldItem is AdItem && newItem is AdItem && oldItem.position == newItem.position
		}

		private fun hasSameContent(old: PrivateGroup, new: PrivateGroup): Boolean {
			return old.name == new.name
				&& old.description == new.description
				&& old.pictureToken == new.pictureToken
				&& old.status == new.status
				&& old.cap == new.cap
		}

	}

	companion object {

		/**
		 * Each value is a viewType returned by a ListItem class. TYPE_AD reaches the else branch
		 * in onCreateViewHolder.
		 */
		const val TYPE_GROUP = 1
		const val TYPE_INVITATION = 2
		const val TYPE_AD = 3

		private fun inflate(parent: ViewGroup, layoutResId: Int): View {
			return LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
		}

	}

}
