/*
 * Shows a flat list of rows: one header at index 0, one row per public group from GroupManager,
 * and native ad rows inserted at positions the ads loader gives unless ads are disabled. Each
 * ListItem reports its own view type, which drives both holder creation and binding. Clicks on the
 * language row, the community link and group rows go to the host's Callback. updateGroupCounts
 * changes a group's counts and posts a GroupsPayload, so the payload overload of onBindViewHolder
 * rewrites only the fullness text. When the loader reports an ad, only the row holding that ad is
 * rebound.
 */
package com.belberix.ui.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.ads.NativeAdsLoader
import com.belberix.rooms.GroupManager
import com.belberix.rooms.PublicGroup
import com.belberix.ui.full.MainActivity
import com.belberix.ui.recyclerview.nativeAd.NativeAdHolder
import plato.lib.common.UUID
import unnamed.ExceptionUtils
import unnamed.LanguageRegistry
import unnamed.PlayerPictures

class PublicGroupsAdapter(
  activity: Activity,
  private val adapterCallback: Callback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Reassigned by loadGroups; the loader callback reads the field when it runs, so it always
   * searches the current list.
   */
  private var items = mutableListOf<ListItem>()
  private val nativeAdFrequency = activity.resources.getInteger(R.integer.native_ad_item_frequency)
  /**
   * The callback gets an ad index, which NativeAdItem.position also stores, and looks up the row
   * holding it. If no such row exists, for example when ads are disabled, nothing is notified.
   */
  private val nativeAdsLoader = NativeAdsLoader(activity, R.string.mopub_native_unit_room_list, 6, nativeAdFrequency) { adPosition ->
    items.indexOfFirst { it is NativeAdItem && it.position == adPosition }
      .takeIf { it != -1 }
      ?.let { notifyItemChanged(it) }
  }

  init {
    // The list is filled during construction, so it is ready before the adapter is first queried.
    loadGroups()
  }

  // ------------------------------
  // LOAD
  // ------------------------------

  private fun loadGroups() {
    items = mutableListOf()
    // The header goes first, which refreshHeader relies on when it notifies index 0.
    items += HeaderItem()
    GroupManager.instance.publicGroupList.forEach { items += GroupItem(it) }
    insertNativeAds()
  }

  private fun insertNativeAds() {
    if (NativeAdsLoader.isAdsDisabled()) return

    // The ad count is based on the number of rows before any ad is inserted, header included.
    val adCount = nativeAdsLoader.getAdCount(items.size)
    (0 until adCount).forEach {
      val position = nativeAdsLoader.getAdPosition(it)
      // Each insert shifts the later rows, so every position is used as an index into the list as
      // it stands after the earlier ads. A position past items.size would throw
      // IndexOutOfBoundsException.
      items.add(position, NativeAdItem(it))
    }
  }

  /**
   * Rebinds every ad row in place without changing the list.
   */
  fun refreshNativeAdItems() = items.forEachIndexed { index, item ->
    if (item is NativeAdItem) notifyItemChanged(index)
  }

  fun refreshHeader() {
    notifyItemChanged(0)
  }

  // ------------------------------
  // DATA CHANGES
  // ------------------------------

  fun reload() {
    // No diff is computed, so the whole list is redrawn.
    loadGroups()
    notifyDataSetChanged()
  }

  // ------------------------------
  // ITEMS
  // ------------------------------

  override fun getItemCount() = items.size

  override fun getItemViewType(position: Int) = items[position].getViewType()

  // ------------------------------
  // UPDATE
  // ------------------------------

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
    // Only group rows use the payload path, and only the first payload is applied. Other rows, or
    // an empty payload list, fall through to a full bind.
    if (getItemViewType(position) == VIEW_TYPE_ITEM && payloads.isNotEmpty()) {
      bindGroupsPayload(holder as GroupViewHolder, payloads.first() as GroupsPayload)
    } else {
      // The default implementation calls the two-argument onBindViewHolder.
      super.onBindViewHolder(holder, position, payloads)
    }
  }

  // ------------------------------
  // CREATION
  // ------------------------------

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
    // An unknown view type falls back to a group row holder.
    VIEW_TYPE_HEADER -> HeaderViewHolder(inflateItem(parent, R.layout.item_public_groups_header))
    VIEW_TYPE_ITEM -> GroupViewHolder(inflateItem(parent, R.layout.item_public_group))
    VIEW_TYPE_AD -> NativeAdHolder(parent)
    else -> GroupViewHolder(inflateItem(parent, R.layout.item_public_group))
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = items[position]
    // The casts hold because each holder was created for the same view type that is read here.
    when (getItemViewType(position)) {
      VIEW_TYPE_HEADER -> bindHeader(holder as HeaderViewHolder)
      VIEW_TYPE_AD -> bindNativeAd(holder as NativeAdHolder, position)
      else -> bindGroup(holder as GroupViewHolder, (item as GroupItem).group)
    }
  }

  /**
   * With attachToRoot set to false, the parent only supplies layout parameters, and RecyclerView
   * adds the view itself.
   */
  private fun inflateItem(group: ViewGroup, layout: Int): View {
    val inflater = LayoutInflater.from(group.context)
    return inflater.inflate(layout, group, false)
  }

  private fun bindHeader(holder: HeaderViewHolder) {
    holder.languageValueTextView.text =
      LanguageRegistry.instance.getSelectedLanguage(holder.itemView.context).displayedName
    holder.languageLayout.setOnClickListener { adapterCallback.onLanguageClick() }
    holder.communityLinkTextView.setOnClickListener { adapterCallback.onCommunityLinkClick() }
  }

  /**
   * The item's position is its ad index, not the row index, and it is the key used to fetch the
   * ad. A row that is not an ad is reported and left unbound.
   */
  private fun bindNativeAd(holder: NativeAdHolder, position: Int) {
    (items[position] as? NativeAdItem)
      ?.also { holder.bindAd(nativeAdsLoader.getAd(it.position)) }
      ?: ExceptionUtils.reportError("ClassCastException. Item in position $position is not NativeAdItem")
  }

  private fun bindGroup(holder: GroupViewHolder, group: PublicGroup) {
    // Fills the fullness text from the group's count and cap, the same format the payload path
    // uses.
    holder.activesTextView.text = holder.itemView.context.getString(R.string.public_group_fullness, group.count, group.cap)
    holder.titleTextView.text = group.name
    holder.textView.text = group.description
    PlayerPictures.setAddresseePicture(holder.pictureView, group)
    holder.itemView.setOnClickListener {
      adapterCallback.onGroupClick(group)
    }
  }

  /**
   * Rewrites only the fullness text, leaving the picture, title, description and click listener as
   * bound before.
   */
  private fun bindGroupsPayload(holder: GroupViewHolder, payload: GroupsPayload) {
    holder.activesTextView.text =
      holder.itemView.context.getString(R.string.public_group_fullness, payload.count, payload.cap)
  }

  /**
   * Scans rows in order, updates the first group whose id matches and stops; if none matches,
   * nothing happens. Because the PublicGroup object itself is modified, later full binds also show
   * the new numbers. For example, a match at row 3 with 5 and 10 posts notifyItemChanged(3,
   * GroupsPayload(5, 10)).
   */
  fun updateGroupCounts(activesCount: Long, cap: Long, groupId: UUID) {
    for (i in 0 until itemCount) {
      (items[i] as? GroupItem)?.also {
        if (it.group.id == groupId) {
          it.group.count = activesCount
          it.group.cap = cap
          notifyItemChanged(i, GroupsPayload(activesCount, cap))
          return
        }
      }
    }
  }

  // ------------------------------------------------
  // UTILS
  // ------------------------------------------------

  inner class HeaderViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
    /**
     * Fonts are set once in init when the holder is created, not on every bind.
     */
    val languageValueTextView: TextView = itemView.findViewById(R.id.preferred_language_value_text_view)
    val languageLayout: View = itemView.findViewById(R.id.preferred_language_layout)
    val communityLinkTextView: TextView = itemView.findViewById(R.id.plato_public_groups_community_link)

    init {
      languageValueTextView.typeface = MainActivity.Fonts.instance.regularFont
      itemView.findViewById<TextView>(R.id.preferred_language_title_text_view).typeface = MainActivity.Fonts.instance.boldFont
      itemView.findViewById<TextView>(R.id.preferred_language_edit_label).typeface = MainActivity.Fonts.instance.semiboldFont
      communityLinkTextView.typeface = MainActivity.Fonts.instance.boldFont
    }
  }

  inner class GroupViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

    val activesTextView: TextView = itemView.findViewById(R.id.plato_group_actives)
    val pictureView: SimpleDraweeView = itemView.findViewById(R.id.plato_group_picture)
    val titleTextView: TextView = itemView.findViewById(R.id.plato_group_title)
    val textView: TextView = itemView.findViewById(R.id.plato_group_text)

    init {
      activesTextView.typeface = MainActivity.Fonts.instance.regularFont
      titleTextView.typeface = MainActivity.Fonts.instance.semiboldFont
      textView.typeface = MainActivity.Fonts.instance.regularFont
    }
  }

  /**
   * Implemented by the host and called only from the click listeners set during binding.
   */
  interface Callback {
    fun onLanguageClick()
    fun onGroupClick(group: PublicGroup)
    fun onCommunityLinkClick()
  }

  interface ListItem {
    fun getViewType(): Int
  }

  class HeaderItem : ListItem {
    override fun getViewType() = VIEW_TYPE_HEADER
  }

  class GroupItem(
    val group: PublicGroup
  ) : ListItem {
    override fun getViewType() = VIEW_TYPE_ITEM
  }

  /**
   * Holds the ad's index among ads, from 0 up to the ad count minus one, not its row index.
   */
  class NativeAdItem(
    val position: Int
  ) : ListItem {
    override fun getViewType() = VIEW_TYPE_AD
  }

  companion object {
    /**
     * View type values must stay distinct, because both create and bind switch on them.
     */
    private const val VIEW_TYPE_HEADER = 1
    private const val VIEW_TYPE_ITEM = 2
    private const val VIEW_TYPE_AD = 3
  }

  /**
   * Carries the new counts for a partial rebind of one group row.
   */
  data class GroupsPayload(
    val count: Long,
    val cap: Long
  )
}
