/*
 * A scrolling list of shop categories that shows, for each category, the items the user owns as a
 * grid, or an empty-state label when there are none, plus a progress view and a button that opens
 * the shop. The constructor builds one CategoryViewHolder per ShopView.Category value and stacks
 * them in a vertical container. Nothing is filled in until setup is called. Setup sets each
 * holder's item click callback, then has the holder rebuild its grid from Inventory and Catalog
 * and wire its action button.
 */
package com.belberix.ui.customview.iap

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.plato.android.R
import com.belberix.iap.Catalog
import com.belberix.iap.Inventory
import com.belberix.iap.SKUCategory
import com.belberix.ui.full.MainActivity
import java.util.Locale
import unnamed.SkuViewHolder
import unnamed.PerfTracer
import unnamed.Sku

class MyCollectionView : ScrollView {

    /**
     * Created once in the constructor, in ShopView.Category.values() order, and reused by every
     * setup call.
     */
    private val categoryHolders : List<CategoryViewHolder>

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )  {
        // ScrollView accepts only one direct child, so all category views go into this single
        // vertical LinearLayout.
        val container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL
        container.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        container.setBackgroundColor(ContextCompat.getColor(context, R.color.plato_white))

        // The map both creates each holder and adds its root view, so the on-screen order follows
        // the enum order.
        this.categoryHolders = ShopView.Category.values().map {  category ->
            val categoryHolder = CategoryViewHolder(container, category)
            container.addView(categoryHolder.rootView)
            categoryHolder
        }

        this.addView(container)
    }

    /**
     * Can be called again to refresh. Each call replaces the click listener and rebuilds every
     * grid from the current Inventory contents.
     */
    fun setup(mainActivity: MainActivity) {
        val trace = PerfTracer.startTrace("MyCollectionView.setup")
        categoryHolders.forEach {
            // The click listener must be set before setData, because setData binds it into each
            // item view it creates.
            it.itemClickListener = ShopView.buildOnItemClickedCallback(mainActivity) {}

            it.setData { categoryTitle, categoryId ->
                if (SKUCategory.GAME_UPGRADE.id == categoryId) {
                    mainActivity.openGiftFlow()
                } else {
                    mainActivity.openShopCategory(categoryTitle, categoryId)
                }
            }
        }
        trace.stop()
    }

    /**
     * Inner, so that it can use the enclosing view's context for resources and strings.
     */
    private inner class CategoryViewHolder (parent: ViewGroup, val category : ShopView.Category ) {
        var itemClickListener: ((Sku) -> Unit)? = null
        val smallPadding = context.resources.getDimensionPixelSize(R.dimen.element_padding_small)
        val defaultPadding = context.resources.getDimensionPixelSize(R.dimen.element_padding_default)
        val title = context.getString(category.titleResId)
        val rootView = LayoutInflater.from(parent.context).inflate(R.layout.item_my_collection_category, parent, false) as ViewGroup
        val progressView: CategoryProgressView = rootView.findViewById(R.id.category_progress_view)
        /**
         * Captured at construction because the empty branch of setData overwrites this margin, and
         * the non-empty branch restores it from here.
         */
        private val initialProgressBottomMargin = (progressView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        val itemsContainer : TableLayout = rootView.findViewById(R.id.category_items_container)
        val noItemsLabel: TextView = rootView.findViewById(R.id.no_items_label)
        val actionButton: TextView = rootView.findViewById(R.id.action_button)

        init {
            // The title is lowercased to fit inside the empty-state sentence, while the action
            // button uses it as is.
            noItemsLabel.text = context.getString(R.string.profile_my_collection_empty_category_title, title.lowercase(Locale.getDefault()))
            noItemsLabel.typeface = MainActivity.Fonts.instance.regularFont
            actionButton.typeface = MainActivity.Fonts.instance.semiboldFont
            actionButton.text = context.getString(R.string.profile_my_collection_empty_category_action_button, title)
        }

        fun setData(
            onShowShopCategoryClicked: ((categoryTitle: String, categoryId: Long) -> Unit)
        ) {
            val context = this.rootView.context
            val inventoryItems = Inventory.getItemsInCategory(category.skuCategory.id)
            val catalogSize = Catalog.countSkusInCategory(category.skuCategory.id)
            val itemsPerLine = ShopView.getItemsPerLine(context)

            // Cleared on every call so that repeated setData calls do not append duplicate rows.
            itemsContainer.removeAllViews()
            if (inventoryItems.isNotEmpty()) {
                (progressView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = initialProgressBottomMargin
                noItemsLabel.visibility = View.GONE
                // Integer division rounded up. For example, 4 items at 3 per line gives
                // (4 + 2) / 3 = 2 rows.
                val rowsCount = (inventoryItems.size + itemsPerLine - 1) / itemsPerLine

                for (row in 0 until rowsCount) {
                    val tableRow = TableRow(context)

                    // Every row gets exactly itemsPerLine cells. For example, with 4 items at 3
                    // per line, row 1 looks up indices 3, 4 and 5; getOrNull returns null for 4
                    // and 5, so those cells become Space views.
                    repeat(times = itemsPerLine) { col ->
                        val item = inventoryItems.getOrNull(row * itemsPerLine + col)
                        val view = if (item != null) {
                            val view = View.inflate(context, R.layout.item_iap_catalog, null)
                            val holder = SkuViewHolder(view)
                            // Falls back to a no-op when no click listener was set.
                            holder.bindSku(item, itemClickListener ?: { }, withInventory = false)
                            holder.itemView
                        } else {
                            // we need this because row only places columns that has element in it.
                            // that way if user has one item it would occupy the full width of the row
                            Space(context)
                        }

                        // The width is 0 with weight 1/itemsPerLine, so the weights alone decide
                        // column width. At 3 per line, each cell gets a third.
                        val layoutParams = TableRow.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f / itemsPerLine)
                        // Outer edges get defaultPadding and inner gaps get smallPadding. At 3 per
                        // line, column 0 has a default start and a small end, and column 2 has a
                        // small start and a default end.
                        layoutParams.marginStart = if (col > 0) smallPadding else defaultPadding
                        layoutParams.marginEnd = if (col < itemsPerLine - 1) smallPadding else defaultPadding
                        // Rows follow the same rule: the first row gets a default top and the last
                        // row a default bottom, so a single row gets default on both.
                        layoutParams.topMargin = if (row > 0) smallPadding else defaultPadding
                        layoutParams.bottomMargin = if (row < rowsCount - 1) smallPadding else defaultPadding
                        view.layoutParams = layoutParams

                        tableRow.addView(view)
                    }

                    // this fixes the width of the column by setting sum of all weights to 1f.
                    // this ensure that most of the time all column will be of same width.
                    tableRow.weightSum = 1f
                    itemsContainer.addView(tableRow, )
                }
            } else {
                // The empty state has no rows, shows the label, and sets the progress view's
                // bottom margin to defaultPadding.
                val marginLayoutParams = progressView.layoutParams as ViewGroup.MarginLayoutParams
                marginLayoutParams.bottomMargin = defaultPadding
                noItemsLabel.visibility = View.VISIBLE
            }

            // Re-set on each call, so the latest callback passed to setData wins.
            actionButton.setOnClickListener { onShowShopCategoryClicked(title, category.skuCategory.id) }
            // The progress view is given the owned count against the total number of SKUs in the
            // catalog for this category.
            progressView.updateProgress(category.titleResId, inventoryItems.size, catalogSize)
        }
    }
}
