/*
 * Lays out one shop category as a title, up to two equal rows of product slots and a button that
 * leads to the full list. The slot list is built once from the screen's items-per-line value. Each
 * setData call reads the subclass's title and categoryItems and fills the slots in list order,
 * first row then second. onItemClickListener is captured when setData binds each slot, so it has
 * to be set before that call; onAllItemsListener is read only when the button is clicked.
 */
package com.belberix.ui.customview.iap

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.plato.android.R
import com.belberix.ui.full.MainActivity

import unnamed.SkuViewHolder
import unnamed.Sku

abstract class BaseCategoryViewHolder(
    parent: ViewGroup
) {

    /**
     * Inflated without attaching to parent, so the owner must add rootView to a container itself.
     */
    val rootView = LayoutInflater.from(parent.context).inflate(R.layout.item_shop_category, parent, false)

    private val titleView = rootView.findViewById<TextView>(R.id.category_title)

    private val allItemsButton = rootView.findViewById<TextView>(R.id.all_items_button)

    /**
     * Holders are ordered first row then second row, with both rows the same length. At three per
     * line the list is 0,1,2,5,6,7. At four, item3 goes in at index 3 and item8 at the end, giving
     * 0,1,2,3,5,6,7,8. At five, item4 goes in at index 4 and item9 at the end, giving all ten in
     * order. setData relies on this halving.
     */
    private val itemHolders = run {
        val item0 = SkuViewHolder(rootView.findViewById(R.id.item_0))
        val item1 = SkuViewHolder(rootView.findViewById(R.id.item_1))
        val item2 = SkuViewHolder(rootView.findViewById(R.id.item_2))
        val item3 = SkuViewHolder(rootView.findViewById(R.id.item_3))
        val item4 = SkuViewHolder(rootView.findViewById(R.id.item_4))
        val item5 = SkuViewHolder(rootView.findViewById(R.id.item_5))
        val item6 = SkuViewHolder(rootView.findViewById(R.id.item_6))
        val item7 = SkuViewHolder(rootView.findViewById(R.id.item_7))
        val item8 = SkuViewHolder(rootView.findViewById(R.id.item_8))
        val item9 = SkuViewHolder(rootView.findViewById(R.id.item_9))

        listOf(
                item0,
                item1,
                item2,
                item5,
                item6,
                item7
        ).toMutableList().apply {
            ShopView.getItemsPerLine(parent.context).let { itemsPerLine ->

                if (itemsPerLine >= 4) {
                    item3.itemView.visibility = View.VISIBLE
                    add(3, item3)
                    item8.itemView.visibility = View.VISIBLE
                    add(item8)
                }

                if (itemsPerLine >= 5) {
                    item4.itemView.visibility = View.VISIBLE
                    add(4, item4)
                    item9.itemView.visibility = View.VISIBLE
                    add(item9)
                }
            }
        }.toList()
    }

    /**
     * Fonts are applied once at construction, not on each setData call.
     */
    init {
        MainActivity.fonts.run {
            titleView.typeface = boldFont
            allItemsButton.typeface = semiboldFont
        }
    }

    var onAllItemsListener: (() -> Unit)? = null

    abstract val title: String

    abstract val categoryItems: List<Sku>

    var onItemClickListener: Function1<Sku, Unit>? = null

    fun setData() {

        titleView.text = title

        // Read once into a local, since the getter may build a new list on each access.
        val categoryItems = categoryItems

        if (categoryItems.isEmpty()) {

            rootView.visibility = View.GONE
        }
        else {

            rootView.visibility = View.VISIBLE

            // Unused slots become INVISIBLE rather than GONE, so they still take up their space in
            // the row.
            itemHolders.forEachIndexed { index, iapItemHolder ->
                if (categoryItems.size > index) {
                    iapItemHolder.itemView.visibility = View.VISIBLE
                    iapItemHolder.bindSku(categoryItems[index], onItemClickListener ?: {})
                }
                else {
                    iapItemHolder.itemView.visibility = View.INVISIBLE
                }
            }

            // hide the second row when all items fit in the first one
            if (itemHolders.size / 2 >= categoryItems.size) {
                // For example, six holders and three items give 6/2 = 3 >= 3, so holders 3 to 5
                // are hidden. Four items keep the second row, with its last two slots invisible.
                itemHolders.drop(itemHolders.size / 2).forEach {
                    it.itemView.visibility = View.GONE
                }
            }

            // The button shows only when the items overflow the slots, e.g. eight items for six
            // holders. Its label gets the title and the full item count, not just the hidden ones.
            if (categoryItems.size > itemHolders.size) {

                allItemsButton.run {

                    visibility = View.VISIBLE
                    text = rootView.context.getString(R.string.shop_category_more_items_button_label, title, categoryItems.size.toString())
                    setOnClickListener {
                        onAllItemsListener?.invoke()
                    }
                }
            }
            else {
                allItemsButton.visibility = View.GONE
            }
        }
    }
}
