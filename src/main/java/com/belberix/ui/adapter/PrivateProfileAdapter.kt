/*
 * Binds the signed-in user's own profile header, as the header row of a ProfileLevelAdapter list,
 * and sends every tap on it to a Listener supplied by the host. HeaderViewHolder looks up its
 * views once and sets at construction how many item slots fit in one row. Each bind then fills in
 * the banner, picture, name, effects, bio, wallet and a one-row preview of owned catalog items,
 * using App.me and Inventory.instance. The bio comes later, in a callback from
 * SupplementalProfileManager. refreshData and reloadLevels redraw the list after data changes.
 */
package com.belberix.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.supplemental.SupplementalProfileManager
import com.belberix.iap.Catalog
import com.belberix.iap.Inventory
import com.belberix.iap.UserEffectsCollection
import com.belberix.ui.customview.iap.CategoryProgressView
import com.belberix.ui.customview.iap.ShopView
import com.belberix.ui.customview.iap.UserEffectsLayout
import com.belberix.ui.customview.iap.WalletView
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

import java.util.Locale

import unnamed.AvatarResources
import androidx.core.content.ContextCompat
import unnamed.GameType
import unnamed.SkuViewHolder
import unnamed.ProfileLevelAdapter
import unnamed.Sku

/**
 * The unlimited-levels flag is read from Inventory when the adapter is built and passed to
 * ProfileLevelAdapter's constructor; refreshData reads it again later.
 */
class PrivateProfileAdapter(private val listener: Listener) : ProfileLevelAdapter(hasInventory) {

    /**
     * Host callbacks; the adapter handles no header tap itself and passes each one on through
     * these members.
     */
    interface Listener {

        /**
         * Passed to each visible item slot in bindSku, so a tap on an owned item reaches the host
         * together with its Sku.
         */
        val itemSelectedHandler: (Sku) -> Unit

        /**
         * Read on each header bind to choose between the spinner and a clickable picture; the
         * adapter does not watch it, so the host must trigger a rebind when it changes.
         */
        val isUploadingPicture: Boolean
        fun onPictureClicked()
        fun onBannerClicked()
        fun onUsernameClicked()
        fun onWalletClicked(walletView: WalletView)
        fun onBioClicked(bio: String)
        fun onEmptyActionClicked()
        fun onMoreItemsClicked()
        fun onGameTypeClicked(gameType: GameType)
    }

    companion object {
        /**
         * This is a getter, not a stored value, so each access asks Inventory.instance again and
         * reflects the latest purchases.
         */
        private val hasInventory: Boolean
            get() = Inventory.instance.hasUnlimitedLevels()
    }

    /**
     * The inherited unlimitedLevels flag is updated before notifyDataSetChanged, so rebound rows
     * see the new value rather than the old one.
     */
    fun refreshData() {
        unlimitedLevels = hasInventory
        notifyDataSetChanged()
    }

    /**
     * Redraws only the header, through the base adapter's refreshHeader, and leaves the level rows
     * as they are.
     */
    fun reloadLevels() {
        refreshHeader()
    }

    override fun createHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return HeaderViewHolder(inflateLayout(parent, R.layout.item_profile_header_private))
    }

    /**
     * Rebuilds the whole header from current global state on every call; HeaderViewHolder keeps
     * only the views and the slot list between binds.
     */
    override fun bindHeaderViewHolder(viewHolder: RecyclerView.ViewHolder) {
        val viewHolder = viewHolder as HeaderViewHolder
        val context = viewHolder.itemView.context

        AvatarResources.setIndividualBanner(viewHolder.bannerView, App.me)
        AvatarResources.setAddresseePicture(viewHolder.pictureView, App.me)
        viewHolder.bannerChangeButton.setOnClickListener { listener.onBannerClicked() }
        viewHolder.bannerView.setOnClickListener { listener.onBannerClicked() }

        viewHolder.effectsLayout.setCollection(App.me.effects)

        // While a picture upload runs, show progress and ignore taps on the picture
        if (listener.isUploadingPicture) {
            viewHolder.pictureChangeButton.visibility = View.INVISIBLE
            viewHolder.pictureProgress.visibility = View.VISIBLE
            // A no-op listener replaces the picture handler set by an earlier bind in which no
            // upload was running, so taps during the upload do nothing.
            viewHolder.pictureView.setOnClickListener(NoOpClickListener)
        } else {
            viewHolder.pictureChangeButton.visibility = View.VISIBLE
            viewHolder.pictureProgress.visibility = View.GONE
            viewHolder.pictureView.setOnClickListener { listener.onPictureClicked() }
        }

        viewHolder.usernameView.text = Util.getAddresseeName(App.me, viewHolder.itemView.context)
        viewHolder.usernameView.setOnClickListener { listener.onUsernameClicked() }
        viewHolder.changeIdView.setOnClickListener { listener.onUsernameClicked() }

        // The effects display style sets the bio's default look; the profile callback below may
        // then change the font and, for a blank bio, the colour.
        val style = UserEffectsCollection.getDisplayStyle(App.me)
        style.applyTo(viewHolder.bioView)
        viewHolder.bioView.setTextColor(style.messageColor)

        // The bio text, font and click handler are set only when this callback runs; until then
        // the view keeps the text it already had.
        SupplementalProfileManager.loadProfile(App.me.id) { profile ->
            var bio = profile?.bio ?: ""
            if (bio.isBlank()) {
                viewHolder.bioView.text = viewHolder.itemView.context.getString(R.string.profile_bio_placeholder)
                viewHolder.bioView.typeface = MainActivity.Fonts.instance.boldFont
                // Only users without unlimited levels get the fixed dark-blue placeholder colour;
                // other users keep the style colour applied above.
                if (!UserEffectsCollection.hasUnlimitedLevelsFor(App.me)) {
                    viewHolder.bioView.setTextColor(
                        ContextCompat.getColor(
                            viewHolder.itemView.context,
                            R.color.plato_dark_blue
                        )
                    )
                }
            } else {
                viewHolder.bioView.text = bio
                viewHolder.bioView.typeface = MainActivity.Fonts.instance.regularFont
            }
            // The click passes the real bio, which is empty when the placeholder is shown, so the
            // host never gets the placeholder text as the bio.
            viewHolder.bioView.setOnClickListener { listener.onBioClicked(bio) }
        }

        viewHolder.walletView.setBalance()
        // Called on every bind, not on a tap, handing the host the current WalletView.
        listener.onWalletClicked(viewHolder.walletView)

        val items = Inventory.instance.getCatalogItemsByCategories(ShopView.categoryTitleIds)
        // items.size is the number of owned items in the shop categories and itemCount is the
        // number of all SKUs in them, so the progress view shows, for example, 3 of 20.
        val itemCount = Catalog.countSkusInCategories(ShopView.categoryTitleIds)

        viewHolder.categoryProgressView.updateProgress(
            R.string.profile_my_collection,
            items.size,
            itemCount
        )

        // With no owned items, every slot is hidden and the button calls onEmptyActionClicked
        // instead of showing more items.
        if (items.isEmpty()) {
            viewHolder.emptyLabel.visibility = View.VISIBLE
            viewHolder.actionButton.text =
                context.getString(
                    R.string.profile_my_collection_empty_category_action_button,
                    viewHolder.collectionTitle
                )
            viewHolder.actionButton.setOnClickListener {
                listener.onEmptyActionClicked()
            }

            viewHolder.itemHolders.forEach { it.itemView.visibility = View.GONE }
        } else {
            viewHolder.emptyLabel.visibility = View.GONE
            viewHolder.actionButton.text =
                context.getString(
                    R.string.shop_category_more_items_button_label,
                    viewHolder.collectionTitle,
                    items.size.toString()
                )
            viewHolder.actionButton.setOnClickListener { listener.onMoreItemsClicked() }

            // Slots fill in order from items: with 5 slots and 2 items, slots 0–1 show items and
            // slots 2–4 become INVISIBLE, which keeps their space so the row keeps its width.
            viewHolder.itemHolders.forEachIndexed { index, itemHolder ->
                val sku = items.elementAtOrNull(index)
                if (sku != null) {
                    itemHolder.itemView.visibility = View.VISIBLE
                    itemHolder.bindSku(
                        sku,
                        listener.itemSelectedHandler,
                        withInventory = true
                    )
                } else {
                    itemHolder.itemView.visibility = View.INVISIBLE
                }
            }
        }
    }

    // -- Header Holder -- //

    class HeaderViewHolder constructor(rootView: View) : RecyclerView.ViewHolder(rootView) {

        val pictureView: SimpleDraweeView = rootView.findViewById(R.id.profile_picture)
        val pictureChangeButton: View = rootView.findViewById(R.id.profile_picture_change_button)
        val pictureProgress: ProgressBar = rootView.findViewById(R.id.profile_picture_change_progress)

        val bannerView: SimpleDraweeView = rootView.findViewById(R.id.profile_banner)
        val bannerChangeButton: ImageView = rootView.findViewById(R.id.profile_banner_change_button)

        val usernameView: TextView = rootView.findViewById(R.id.profile_username_text_view)
        val changeIdView: TextView = rootView.findViewById(R.id.profile_change_id_text_view)
        val effectsLayout: UserEffectsLayout = rootView.findViewById(R.id.user_effects_layout)
        val bioView: TextView = rootView.findViewById(R.id.bio_bubble_text_view)
        val walletView: WalletView = rootView.findViewById(R.id.profile_wallet_view)

        val categoryProgressView: CategoryProgressView = rootView.findViewById(R.id.category_progress_view)
        val emptyLabel: TextView = rootView.findViewById(R.id.no_items_label)
        val actionButton: TextView = rootView.findViewById(R.id.action_button)
        /**
         * Localised title, read once per holder and used in the empty label and in both button
         * texts.
         */
        val collectionTitle = rootView.context.getString(R.string.profile_pager_iap_title)

        /**
         * Holds 3 to 5 slots, fixed at construction; the bind code changes only the slots in this
         * list.
         */
        val itemHolders: List<SkuViewHolder>

        init {
            emptyLabel.typeface = MainActivity.Fonts.instance.regularFont
            emptyLabel.text = rootView.context.getString(
                R.string.profile_my_collection_empty_category_title,
                collectionTitle.lowercase(Locale.getDefault())
            )
            usernameView.typeface = MainActivity.Fonts.instance.semiboldFont
            bannerChangeButton.visibility = View.VISIBLE
            changeIdView.visibility = View.VISIBLE
            changeIdView.typeface = MainActivity.Fonts.instance.semiboldFont
            walletView.visibility = View.VISIBLE

            actionButton.typeface = MainActivity.Fonts.instance.semiboldFont

            val item0 = SkuViewHolder(rootView.findViewById(R.id.item_0))
            val item1 = SkuViewHolder(rootView.findViewById(R.id.item_1))
            val item2 = SkuViewHolder(rootView.findViewById(R.id.item_2))
            val item3 = SkuViewHolder(rootView.findViewById(R.id.item_3))
            val item4 = SkuViewHolder(rootView.findViewById(R.id.item_4))

            // Slots after the third are added, and made VISIBLE, only when a row has room for
            // them; otherwise item3 and item4 keep the visibility set in the layout.
            val perLine = ShopView.getItemsPerLine(rootView.context)

            val itemsArray = mutableListOf(item0, item1, item2)
            if (perLine >= 4) {
                item3.itemView.visibility = View.VISIBLE
                itemsArray.add(item3)
            }

            if (perLine >= 5) {
                item4.itemView.visibility = View.VISIBLE
                itemsArray.add(item4)
            }
            // For example, perLine 4 gives item0 to item3, and perLine 5 or more gives all five
            // slots.
            itemHolders = itemsArray.toList()

            bioView.visibility = View.VISIBLE
        }
    }

    /**
     * One shared, stateless listener used by every holder while an upload runs.
     */
    object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // no-op
        }
    }

    /**
     * Passes the base adapter's game-type tap on to the host listener.
     */
    override fun onGameTypeClicked(gameType: GameType) {
        listener.onGameTypeClicked(gameType)
    }
}
