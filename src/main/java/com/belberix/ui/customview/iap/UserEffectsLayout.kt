/*
 * A horizontal row of square images, one for each of the user's subscription effects.
 * setCollection filters and sorts the effects from a UserEffectsCollection. It then either makes
 * the existing images visible again or rebuilds all of them. effectIds remembers which SKU ids are
 * shown, so hideEffects can hide images that a later setCollection with the same set simply
 * reveals.
 */
package com.belberix.ui.customview.iap

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.iap.UserEffectsCollection
import unnamed.LogDispatcher
import unnamed.PlayerPictures
import unnamed.Sku

class UserEffectsLayout: LinearLayout {
    /**
     * The SKU ids of the current child views, in child order. Only setCollection updates this
     * list.
     */
    private val effectIds = ArrayList<Long>()
    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(
        context,
        attrs,
        defStyleAttr
    )

    private fun setChildVisibility(visibility: Int) {
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            view.visibility = visibility
        }
    }

    fun setCollection(uec: UserEffectsCollection) {
        val effectSkus = getSortedEffects(uec)
        // Compares ids without regard to order, so a reordered but otherwise equal set keeps the
        // old order and only becomes visible.
        if (effectSkus.map { it.sku }.containsAll(effectIds) && effectSkus.size == effectIds.size) {
            // Since we remove and add fronts, it's safe to check that count
            setChildVisibility(View.VISIBLE)
            return
        }

        removeAllViews()
        effectIds.clear()

        // Each image is a square whose side equals this view's layout height, so layout params
        // must already be assigned.
        val frontSize = layoutParams.height
        effectSkus.forEach {
            val draweeView = SimpleDraweeView(context)
            PlayerPictures.setSkuPicture(draweeView, getEffectToken(it), it.sku)
            addView(draweeView, frontSize, frontSize)
            effectIds.add(it.sku)
        }

        // The right padding is element_padding_tiny when at least one effect is shown, and 0
        // otherwise.
        setPadding(paddingLeft, paddingTop, if (effectIds.isNotEmpty()) resources.getDimensionPixelSize(R.dimen.element_padding_tiny) else 0, paddingBottom)
    }

    fun hideEffects() {
        setChildVisibility(View.GONE)
    }


    companion object {
        fun getSortedEffects(uec: UserEffectsCollection) : List<Sku>{
            // Drops effects without a catalog entry, keeps only subscription-category SKUs, and
            // requires at least one non-blank image token.
            return uec.userEffects
                .mapNotNull { it.getCatalogEntry() }
                .filter { it.isSubscriptionCategory }
                .filter { it.itemImageToken.isNotBlank() || it.userEffectImageToken.isNotBlank() }
                .sortedWith(FeaturedFirstComparator())
        }

        /**
         * Prefers the user-effect token. A blank one falls back to the item image token. An
         * identical one returns the same value, and both cases log a warning.
         */
        fun getEffectToken(sku: Sku): String {
            val userEffectImageToken = sku.userEffectImageToken
            val skuItemImageToken = sku.itemImageToken
            val userEffectToken = when {
                userEffectImageToken.isBlank() -> {
                    LogDispatcher.logWarning("Item with skuId = ${sku.sku} has missing user effect token", "info")
                    skuItemImageToken
                }
                userEffectImageToken == skuItemImageToken -> {
                    LogDispatcher.logWarning("Item with skuId = ${sku.sku} has the same user effect token and item image token. You should use smaller asset as user effect token and bigger asset as item image token", "info")
                    skuItemImageToken
                }
                else -> {
                    userEffectImageToken
                }
            }
            return userEffectToken
        }

        class FeaturedFirstComparator : Comparator<Sku> {
            override fun compare(o1: Sku?, o2: Sku?): Int {
                // The arguments are reversed, so the order is descending: true sorts before false.
                // compareValues ranks null lowest, so nulls go last. sortedWith is stable, so ties
                // keep their collection order.
                return compareValues(o2?.isInBundleCatalog, o1?.isInBundleCatalog)
            }
        }
    }
}
