/*
 * Runs the shop's item-click handling for one stored Sku, as if that item had been tapped. The
 * callback is built for the given activity and called right away.
 */
package com.belberix.ui.full

import com.belberix.ui.customview.iap.ShopView
import unnamed.Sku

/* ----------------------------------------------------------------- */
/* GiftShopAction <<UI.Full>>                                        */
/* ----------------------------------------------------------------- */

internal class GiftShopAction(private val sku: Sku)
    : (MainActivity) -> Unit
{

    /* ---------------------------------------------- */
    /* Gifts shop item -- invoke                      */
    /* ---------------------------------------------- */

    override fun invoke(activity: MainActivity) {
        // With allowSkip false and EmptyResultAction as the end callback, nothing runs after the
        // selection ends.
        ShopView.buildOnItemClickedCallback(
                activity,
                allowSkip = false,
                onSkuSelectionEnded = EmptyResultAction)
                .invoke(sku)
    }

}
