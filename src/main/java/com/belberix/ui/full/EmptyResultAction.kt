/*
 * A do-nothing callback, used by GiftShopAction as onSkuSelectionEnded.
 */
package com.belberix.ui.full

import unnamed.ResultProvider

internal object EmptyResultAction : () -> Unit {
    override operator fun invoke() {}
}
