/*
 * Builds an upsell dialog for unlimited levels. It styles the text views, shows the store price
 * for the catalog SKU, and starts a purchase through MainActivity's billing manager when the buy
 * container is tapped. Showing the dialog, declining and tapping buy are each reported to
 * UserActivityLogger. The static isAvailable check tells whether the catalog SKU has the non-blank
 * store id that both the price lookup and the purchase need.
 */
package com.belberix.ui.customview.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.plato.android.R
import com.belberix.iap.Catalog
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils
import unnamed.BaseDialog
import unnamed.Sku
import unnamed.StringUtils

/**
 * Dialog offering the offer to purchase unlimited levels.
 */
class UnlimitedLevelsAlertDialog(activity: Activity) : BaseDialog(activity) {

    /**
     * Time of the last accepted buy tap in milliseconds. Starting at 0 lets the first tap through.
     */
    private var lastClickTime = 0L
    private val hostActivity = activity

    init {
        val infalter = LayoutInflater.from(context)
        val promptsView = infalter.inflate(R.layout.dialog_unlock_levels, null)

        val title = promptsView.findViewById<TextView>(R.id.dialog_unlock_levels_title)
        val body1 = promptsView.findViewById<TextView>(R.id.dialog_unlock_levels_body1)
        val body2 = promptsView.findViewById<TextView>(R.id.dialog_unlock_levels_body2)
        title.typeface = MainActivity.Fonts.instance.regularFont
        body1.typeface = MainActivity.Fonts.instance.regularFont
        body2.typeface = MainActivity.Fonts.instance.regularFont

        val cancelButton = promptsView.findViewById<TextView>(R.id.unlock_levels_cancel)
        cancelButton.typeface = MainActivity.Fonts.instance.boldFont
        cancelButton.setOnClickListener {
            UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.userNoPurchaseOnUpSell)
            this.dismiss()
        }

        val buyContainer = promptsView.findViewById<ConstraintLayout>(R.id.unlock_levels_positive_container)
        val buyButtonText = buyContainer.findViewById<TextView>(R.id.buy_label)
        buyButtonText.typeface = MainActivity.Fonts.instance.boldFont
        val buyPrice = promptsView.findViewById<TextView>(R.id.unlimited_levels_buy_price)
        buyPrice.typeface = MainActivity.Fonts.instance.boldFont

        // Load buy price of product from storefront
        val sku = Catalog.findUnlimitedLevelSku()
        // Null when the host is not a MainActivity or has no billing manager. When the SKU is
        // missing, null is passed as the product id.
        val formattedPrice = (activity as? MainActivity)?.billingManager?.getFormattedPrice(sku?.androidRelationId)
        buyPrice.text = formattedPrice

        buyContainer.setOnClickListener {
            // Ignores taps within one second of the last accepted one. For example, after a tap
            // accepted at 5000 ms, a tap at 5600 is dropped (600 ms) and one at 6100 goes through
            // (1100 ms).
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                purchaseUnlimitedLevels(sku)
            }
        }

        UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.upSellShown)

        setView(promptsView)
    }

    fun purchaseUnlimitedLevels(sku: Sku?) {
        UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.userPurchaseOnUpSell)
        // The purchase tap is logged first, so it is recorded even when these returns stop the
        // purchase for a missing SKU id or billing manager.
        val skuId = sku?.androidRelationId ?: return
        val billingManager = (hostActivity as? MainActivity)?.billingManager ?: return
        // The callback does not read responseCode. It closes this dialog and asks PopupUtils to
        // show the purchased popup.
        billingManager.purchase(skuId, { responseCode ->
            dismiss()
            PopupUtils.instance.showUnlimitedLevelsPurchasedDialog(hostActivity)
        })
    }

    companion object {
        /**
         * Returns true if all info about the purchase offer is available in the SKU catalog to be able to
         * accurately display an offer to the user
         */
        fun isAvailable(): Boolean {
            val sku = Catalog.findUnlimitedLevelSku() ?: return false
            if (StringUtils.isBlank(sku.androidRelationId)) return false // Not available yet!
            return true
        }
    }
}
