/*
 * Builds and shows a RecyclerView list made of an optional friend-request row, a sharing row, one
 * row per accepted friend and native ad rows placed between them. rebuildItems turns the incoming
 * people list into ListItem objects held in items. Every adapter callback reads that list by
 * position and uses the shared viewType numbers 1 to 4 to pick the holder class, the layout and
 * the bind method. updateFriends builds a fresh list, and FriendsDiffCallback compares it with the
 * previous one so that only changed rows are notified. The ad loader reports an ad index when that
 * ad is ready, and the adapter then refreshes the matching row.
 */
package com.belberix.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Individual
import com.belberix.ads.NativeAdsLoader
import com.belberix.friends.Friend
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.network.NetworkUtils
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.full.MainActivity
import com.belberix.ui.recyclerview.nativeAd.NativeAdHolder
import com.belberix.utils.IntentUtils
import com.belberix.utils.Util
import unnamed.PlayerPictures

/**
 * friendsIncludeInvited may mix accepted friends with entries in other invite states. The
 * constructor sorts them into rows straight away, so the listener can be called during
 * construction.
 */
class FriendsAdapter(context: Context, friendsIncludeInvited: List<Individual>, private val listener: FriendsListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * onInvitationsVisibilityChanged is called on every rebuild, including the first one, which
     * runs from the constructor.
     */
    interface FriendsListener {
        fun onInvitationsClicked()
        fun onInvitationsVisibilityChanged(isVisible: Boolean)
        fun onFriendClicked(friend: Individual)
        fun onFriendLongClicked(friend: Individual)
    }

    /**
     * viewType is both the RecyclerView view type and the key the diff callback switches on, so
     * each implementation must keep a distinct number that matches onCreateViewHolder.
     */
    interface ListItem {
        val viewType: Int
    }

    class InvitationsItem(val count: Int): ListItem {
        override val viewType = 1
    }

    class AppsItem: ListItem {
        override val viewType = 2
    }

    /**
     * first is true only for the first accepted friend, whose row shows the section header.
     */
    class FriendItem(val friend: Individual, val first: Boolean): ListItem {
        override val viewType = 3
    }

    /**
     * index is the ad's ordinal among the inserted ads. It is passed to the loader to fetch that
     * ad and is used to find the row when the loader reports the ad ready.
     */
    class AdItem(val index: Int): ListItem {
        override val viewType = 4
    }

    inner class InvitationsHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        val numberText: TextView = rootView.findViewById(R.id.invitations_number_text_view)

        /**
         * Splits on single spaces and capitalizes each piece, so "friend requests" becomes "Friend
         * Requests". A run of spaces leaves empty pieces, which are joined back unchanged.
         */
        fun capitalizeWords(s: String): String {
            return s.split(" ")
                    .joinToString(" ") { it.capitalize() }
        }

        /**
         * Fonts and the title are set once per holder, because they never depend on the row's
         * data.
         */
        init {
            val titleView: TextView = rootView.findViewById(R.id.invitations_title)
            titleView.typeface = MainActivity.Fonts.instance.semiboldFont
            titleView.text = capitalizeWords(rootView.resources.getString(R.string.Friend_requests))

            val platoView: TextView = rootView.findViewById(R.id.plato_header)
            platoView.typeface = MainActivity.Fonts.instance.boldFont
        }
    }

    inner class AppsHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        val whatsAppView: ImageView = rootView.findViewById(R.id.whatsapp_image_view)
        val facebookView: ImageView = rootView.findViewById(R.id.facebook_image_view)
        val snapchatView: ImageView = rootView.findViewById(R.id.snapchat_image_view)
        val instagramView: ImageView = rootView.findViewById(R.id.instagram_image_view)
        val shareView: ImageView = rootView.findViewById(R.id.default_android_sharing_image_view)

        init {
            val platoView: TextView = rootView.findViewById(R.id.plato_header)
            platoView.typeface = MainActivity.Fonts.instance.boldFont
        }
    }

    inner class FriendHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        val headerView: TextView = rootView.findViewById(R.id.header_text_view)
        val pictureView: SimpleDraweeView = rootView.findViewById(R.id.friend_picture_image_view)
        val nameView: TextView = rootView.findViewById(R.id.friend_name_text_view)
        val effectsLayout: UserEffectsLayout = rootView.findViewById(R.id.user_effects_layout)
        val clickArea: View = rootView.findViewById(R.id.click_area_view)

        init {
            headerView.typeface = MainActivity.Fonts.instance.boldFont
            nameView.typeface = MainActivity.Fonts.instance.semiboldFont
        }
    }

    inner class FriendsDiffCallback(val oldItems: List<ListItem>, val newItems: List<ListItem>): DiffUtil.Callback() {

        private fun invitationsMatch(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = (oldItems[oldItemPosition] as InvitationsItem)
            val newItem = (newItems[newItemPosition] as InvitationsItem)
            return oldItem.count == newItem.count
        }

        private fun friendIdsMatch(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = (oldItems[oldItemPosition] as FriendItem)
            val newItem = (newItems[newItemPosition] as FriendItem)
            return oldItem.friend.id == newItem.friend.id
        }

        /**
         * Two people count as equal for display when their shown name, picture token and the
         * string form of their effects all match. A change only in other fields does not trigger a
         * rebind.
         */
        private fun individualsEqual(old: Individual, new: Individual): Boolean {
            if (old.safeName != new.safeName) {
                return false
            }

            if (old.pictureToken != new.pictureToken) {
                return false
            }

            return old.effects.toString() == new.effects.toString()
        }

        /**
         * The first flag is compared too, so when the leading friend is removed, the new leading
         * row is rebound and gains the header.
         */
        private fun friendContentsMatch(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = (oldItems[oldItemPosition] as FriendItem)
            val newItem = (newItems[newItemPosition] as FriendItem)

            if (oldItem.first != newItem.first) {
                return false
            }

            val old = oldItem.friend
            val new = newItem.friend
            return individualsEqual(old, new)
        }

        private fun adItemsMatch(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = (oldItems[oldItemPosition] as AdItem)
            val newItem = (newItems[newItemPosition] as AdItem)
            return oldItem.index == newItem.index
        }

        /**
         * Rows of type 1 and type 2 occur at most once per list, so any pair of either type is the
         * same row. Friends are matched by id and ads by index, and rows of different types never
         * match.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldType = oldItems[oldItemPosition].viewType
            val newType = newItems[newItemPosition].viewType

            if (oldType != newType) {
                return false
            }

            return when (oldType) {
                1 -> true
                2 -> true
                3 -> friendIdsMatch(oldItemPosition, newItemPosition)
                4 -> adItemsMatch(oldItemPosition, newItemPosition)
                else -> false
            }
        }

        /**
         * DiffUtil calls this only after areItemsTheSame returned true, so both positions hold the
         * same type. Ad rows always report equal content because ad refreshes arrive through the
         * loader callback instead.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return when (oldItems[oldItemPosition].viewType) {
                1 -> invitationsMatch(oldItemPosition, newItemPosition)
                2 -> true
                3 -> friendContentsMatch(oldItemPosition, newItemPosition)
                4 -> true
                else -> false
            }
        }

        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }

    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].viewType

    /**
     * Each branch casts to the holder created for the same type in onCreateViewHolder. A type
     * outside 1 to 4 binds nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(getItemViewType(position)) {
            1 -> {
                val holder = holder as InvitationsHolder
                val item = items[position] as InvitationsItem
                bindInvitations(holder, item.count)
            }
            2 -> {
                val holder = holder as AppsHolder
                bindAppsHolder(holder)
            }
            3 -> {
                val holder = holder as FriendHolder
                val item = items[position] as FriendItem
                bindFriend(holder, item)
            }
            4 -> {
                val holder = holder as NativeAdHolder
                val item = items[position] as AdItem
                bindAd(holder, item.index)
            }
        }
    }

    /**
     * Any type outside 1 to 4 throws here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            1 -> InvitationsHolder(inflate(parent, R.layout.item_friend_list_invitations))
            2 -> AppsHolder(inflate(parent, R.layout.item_friends_list_apps))
            3 -> FriendHolder(inflate(parent, R.layout.item_friends_list_friend))
            4 -> NativeAdHolder(parent)
            else -> throw Throwable("Incorrect item type: $viewType")
        }
    }

    /**
     * Each rebuild replaces this list rather than changing it. Ad rows sit among the other rows,
     * so indexes here are adapter positions.
     */
    private var items: MutableList<ListItem> = mutableListOf()

    private val adFrequency = context.resources.getInteger(R.integer.native_ad_item_frequency_friends)
    /**
     * The callback receives the index of an ad that has become available, finds that AdItem and
     * rebinds only that row. It does nothing when no such row exists, for example after ads were
     * left out of the list.
     */
    private val nativeAdLoader = NativeAdsLoader(context, R.string.mopub_native_unit_friend_list, 4, adFrequency) { index ->
        val i = items.indexOfFirst { (it is AdItem) && (it.index == index) }
        if (i != -1) {
            notifyItemChanged(i)
        }
    }

    /**
     * This block must stay below the property declarations. Kotlin runs initializers in source
     * order, and rebuildItems needs items and nativeAdLoader to exist already.
     */
    init {
        rebuildItems(friendsIncludeInvited)
    }

    private fun rebuildItems(friendsIncludeInvited: List<Individual>) {
        // A new list object is assigned instead of clearing the current one, so updateFriends can
        // keep the old list intact for the diff.
        items = mutableListOf()

        // Example: the statuses FRIEND, FRIEND and INVITED_TO_ME give two friend rows and an
        // invitedCount of 1.
        val friends = friendsIncludeInvited.filter { Friend.InviteStatus.fromOrdinal(it.friendStatus) == Friend.InviteStatus.FRIEND }
        val invitedCount = friendsIncludeInvited.count { Friend.InviteStatus.fromOrdinal(it.friendStatus) == Friend.InviteStatus.INVITED_TO_ME }

        // The request row appears whenever any entry is not an accepted friend. If none of those
        // entries is an incoming request, its count is 0 and bindInvitations hides the number.
        if (friendsIncludeInvited.size - friends.size > 0) {
            items.add(InvitationsItem(invitedCount))
        }

        // The visibility reported here depends only on incoming requests, not on whether the
        // request row was added.
        listener.onInvitationsVisibilityChanged(invitedCount > 0)

        items.add(AppsItem())

        friends.forEachIndexed { index, friend ->
            items.add(FriendItem(friend, index == 0))
        }

        // Ads are inserted last, so their positions count the header rows and friend rows already
        // in the list.
        addAdItems()
    }

    /**
     * Rebuilds the rows, runs the diff of old against new on the calling thread, and dispatches
     * insert, remove, move and change notifications instead of refreshing every row.
     */
    fun updateFriends(newFriendsIncludeInvited: List<Individual>) {
        val oldItems = items
        rebuildItems(newFriendsIncludeInvited)

        val diffCallback = FriendsDiffCallback(oldItems, items)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)
    }

    private fun addAdItems() {

        if (NativeAdsLoader.isAdsDisabled()) {
            return
        }

        // The ad count is based on the row count before any ad is added.
        val adCount = nativeAdLoader.getAdCount(items.size)

        // Ads are inserted in ascending index order, and each insertion shifts the rows after it.
        // Each position from getAdPosition therefore applies to the list as it stands at that
        // moment.
        for (i in 0 until adCount) {
            val position = nativeAdLoader.getAdPosition(i)
            items.add(position, AdItem(i))
        }

    }

    /**
     * Recycled holders are bound again, so both branches are needed to clear a number left over
     * from an earlier bind.
     */
    private fun bindInvitations(holder: InvitationsHolder, count: Int) {
        if (count > 0) {
            holder.numberText.text = count.toString()
            holder.numberText.visibility = View.VISIBLE
        } else {
            holder.numberText.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            listener.onInvitationsClicked()
        }
    }

    /**
     * The click listeners are reattached on every bind, and each one captures the item view's
     * context to launch the chosen app.
     */
    private fun bindAppsHolder(holder: AppsHolder) {
        val context = holder.itemView.context

        holder.whatsAppView.setOnClickListener {
            IntentUtils.launchApp(context, IntentUtils.Application.WhatsApp)
        }

        holder.facebookView.setOnClickListener {
            IntentUtils.launchApp(context, IntentUtils.Application.Facebook)
        }

        holder.snapchatView.setOnClickListener {
            IntentUtils.launchApp(context, IntentUtils.Application.Snapchat)
        }

        holder.instagramView.setOnClickListener {
            IntentUtils.launchApp(context, IntentUtils.Application.Instagram)
        }

        // The share action logs the event first. When the device is online, it fetches an
        // invitation text: a non-null message on success goes to IntentUtils.shareText, a non-null
        // message on failure is shown as a toast, and a null message is ignored in either case.
        // When offline, only the offline toast appears.
        holder.shareView.setOnClickListener {
            UserActivityLogger.logShareInSocialNetwork("androidSharing")

            if (NetworkUtils.isConnected()) {
                NetworkUtils.fetchAppInvitation({ message ->
                    message?.let { IntentUtils.shareText(context, it) }
                }, { message ->
                    message?.let {
                        App.showToastText(it)
                    }
                })
            } else {
                App.showToastRes(R.string.plato_offline)
            }
        }

    }

    private fun bindFriend(holder: FriendHolder, friendItem: FriendItem) {

        // The header is set on every bind, because a recycled holder may still show it from an
        // earlier first row.
        holder.headerView.visibility = if (friendItem.first) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val friend = friendItem.friend

        PlayerPictures.setAddresseePicture(holder.pictureView, friend)
        holder.nameView.text = Util.getAddresseeName(friend, holder.itemView.context)
        // hideEffects runs before the new collection is set, since the layout may have been bound
        // to another friend before.
        holder.effectsLayout.hideEffects()
        holder.effectsLayout.setCollection(friend.effects)

        // The listeners capture this bind's friend, so a recycled holder reports the friend it
        // shows now. The long click returns true to mark the event as consumed.
        holder.clickArea.setOnClickListener {
            listener.onFriendClicked(friend)
        }

        holder.clickArea.setOnLongClickListener {
            listener.onFriendLongClicked(friend)
            true
        }
    }

    /**
     * position here is the AdItem index, not the adapter position, and the loader returns the ad
     * stored under that index.
     */
    private fun bindAd(holder: NativeAdHolder, position: Int) {
        holder.bindAd(nativeAdLoader.getAd(position), NativeAdHolder.STYLE.FRIEND_LIST)
    }

    companion object {

        /**
         * attachToRoot is false because RecyclerView attaches the view itself. The parent is
         * passed so that the layout's params resolve against it.
         */
        private fun inflate(parent: ViewGroup, layoutResId: Int): View {
            return LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        }

    }

}
