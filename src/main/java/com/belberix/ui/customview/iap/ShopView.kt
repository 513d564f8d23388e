package com.belberix.ui.customview.iap

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.plato.android.R
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable.Event
import com.belberix.iap.Catalog
import com.belberix.iap.SKUCategory
import com.belberix.ui.customview.dialog.ItemPurchaseDialog
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils

import androidx.core.content.ContextCompat
import unnamed.Sku

/**
 * The shop tab: the wallet, the free-coins video row, then one card per Category, built like
 * GameUpgradesView. Clicks do nothing until setCallbacks has run.
 */
class ShopView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    /**
     * The categories sold in the shop, in display order. Coins, unlimited levels and ad removal
     * are sold through their own dialogs.
     */
    enum class Category(val titleResId: Int, val skuCategory: SKUCategory) {
        CHAT_BUBBLES(R.string.shop_category_chat_bubbles, SKUCategory.CHAT_BUBBLE),
        BADGES(R.string.shop_category_badges, SKUCategory.BADGE),
        BANNERS(R.string.shop_category_banners, SKUCategory.BANNER),
        GAME_UPGRADES(R.string.shop_category_game_upgrades, SKUCategory.GAME_UPGRADE)
    }

    val walletView: WalletView = WalletView(context)

    private val watchAdView: TextView = TextView(context)

    val categoryViewHolders: List<CategoryHolder>

    init {

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setBackgroundColor(
                    ContextCompat.getColor(context, R.color.plato_white)
            )
        }

        container.addView(walletView)

        watchAdView.run {
            val padding = resources.getDimensionPixelSize(R.dimen.element_padding_default)
            setPadding(padding, padding, padding, padding)
            typeface = MainActivity.Fonts.instance.semiboldFont
            text = context.getString(R.string.shop_watch_ad_title, resources.getInteger(R.integer.reward_video_free_coins).toString())
        }
        container.addView(watchAdView)

        categoryViewHolders = Category.values().map { category ->
            CategoryHolder(container, category).also { categoryHolder ->
                container.addView(categoryHolder.rootView)
            }
        }

        // ScrollView takes a single child, so everything shares one vertical container.
        addView(container)
    }

    /**
     * Item and "all items" clicks need a MainActivity; with another host only the wallet and the
     * video row react.
     */
    fun setCallbacks(activity: Activity?, selectedWatchAdVideo: () -> Unit) {
        walletView.setPurchaseAction(activity)
        watchAdView.setOnClickListener { selectedWatchAdVideo() }

        val mainActivity = activity as? MainActivity
        if (mainActivity != null) {
            categoryViewHolders.forEach { categoryViewHolder ->
                categoryViewHolder.onItemClickListener = buildOnItemClickedCallback(mainActivity) {
                    refresh()
                }
                categoryViewHolder.onAllItemsListener = {
                    mainActivity.openShopCategory(categoryViewHolder.title, categoryViewHolder.category.skuCategory.id)
                }
            }
        }
        // Runs after the listeners are set so bound items get the click callback.
        refresh()
    }

    fun refresh() {
        walletView.setBalance()
        categoryViewHolders.forEach {
            it.setData()
        }
    }

    class CategoryHolder(
            parent: ViewGroup,
            val category: Category
    ) : BaseCategoryViewHolder(parent) {

        override val title: String = parent.context.getString(category.titleResId)

        /**
         * Shop SKUs of this category, re-queried on every read, newest first.
         */
        override val categoryItems: List<Sku>
            get() = Catalog.getSkusFiltered()
                    .filter { category.skuCategory.id == it.category }
                    .sortedWith(GameUpgradesView.NewestFirstComparator())
    }

    companion object {

        /** The ids of the shop's SKU categories. */
        val categoryTitleIds: List<Long>
            get() = Category.values().map { it.skuCategory.id }

        val observedEvents: List<Event>
            get() = listOf(
                    Event.CATALOG_UPDATED,
                    Event.COINS_BALANCE_UPDATED,
                    Event.SKU_DETAILS_UPDATED,
                    Event.USER_EFFECTS_UPDATED
            )

        fun handleEvent(shopView: ShopView, eventType: Event, onEffectsOfCurrentUserUpdated: () -> Unit) {

            when (eventType) {
                Event.CATALOG_UPDATED, Event.SKU_DETAILS_UPDATED -> shopView.refresh()
                Event.COINS_BALANCE_UPDATED -> shopView.walletView.setBalance()
                Event.USER_EFFECTS_UPDATED -> {
                    shopView.refresh()
                    onEffectsOfCurrentUserUpdated()
                }
                else -> {}
            }
        }

        /**
         * 3 items a line on phones, 4 or 5 on wider screens.
         */
        fun getItemsPerLine(context: Context): Int {
            return (context.resources.configuration.screenWidthDp / 120).coerceIn(3, 5)
        }

        /**
         * A click on a SKU opens its purchase dialog; allowSkip is passed on as the dialog's gift
         * option, and onSkuSelectionEnded runs when the item's status changes.
         */
        fun buildOnItemClickedCallback(
                mainActivity: MainActivity,
                allowSkip: Boolean = true,
                fromConversationWithIndividual: Individual? = null,
                onSkuSelectionEnded: () -> Unit
        ): (Sku) -> Unit {
            return { sku ->
                PopupUtils.showItemPurchaseDialog(mainActivity,
                        ItemPurchaseDialog.ItemPurchaseParams(sku, allowSkip, fromConversationWithIndividual, onSkuSelectionEnded))
            }
        }

        fun openBannersPage(activity: Activity?) {
            (activity as? MainActivity)?.let {
                it.openShopCategory(it.getString(Category.BANNERS.titleResId), SKUCategory.BANNER.id)
            }
        }
    }
}
