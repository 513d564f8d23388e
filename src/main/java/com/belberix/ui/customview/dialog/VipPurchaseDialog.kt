/*
 * Builds a VIP upsell dialog. It fills three bonus rows from string resources and shows the store
 * price of the SKU returned by Catalog.findUnlimitedLevelSku. When the buy container is tapped, it
 * starts that purchase through MainActivity's billing manager. No user activity is logged here.
 */
package com.belberix.ui.customview.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.plato.android.R
import com.belberix.iap.Catalog
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils
import unnamed.BaseDialog
import unnamed.Sku
import unnamed.StringUtils

/**
 * Dialog for upselling to VIP membership
 */
class VipPurchaseDialog(activity: Activity) : BaseDialog(activity) {

    /**
     * Time of the last accepted buy tap. A tap is accepted only when more than 1000 ms have
     * passed, so a second tap inside that window is dropped.
     */
    private var lastClickTime = 0L
    private val hostActivity = activity

    init {
        val infalter = LayoutInflater.from(context)
        val promptsView = infalter.inflate(R.layout.dialog_vip_purchase, null)

        val title = promptsView.findViewById<TextView>(R.id.vip_title)
        title.typeface = MainActivity.Fonts.instance.regularFont

        setBonusRow(promptsView, R.id.bonus_one_container, R.string.vip_access_bonus_rooms)
        setBonusRow(promptsView, R.id.bonus_two_container, R.string.vip_access_bonus_unlimited_levels)
        setBonusRow(promptsView, R.id.bonus_three_container, R.string.vip_access_bonus_star_icon)

        val cancelButton = promptsView.findViewById<TextView>(R.id.vip_item_cancel)
        cancelButton.typeface = MainActivity.Fonts.instance.boldFont
        cancelButton.setOnClickListener { this.dismiss() }

        val buyContainer = promptsView.findViewById<ConstraintLayout>(R.id.vip_buy_container)
        val buyButtonText = buyContainer.findViewById<TextView>(R.id.buy_label)
        buyButtonText.typeface = MainActivity.Fonts.instance.boldFont
        val buyPrice = promptsView.findViewById<TextView>(R.id.vip_buy_price)
        buyPrice.typeface = MainActivity.Fonts.instance.boldFont

        // Load buy price of product from storefront
        val sku = Catalog.findUnlimitedLevelSku()
        val formattedPrice = (activity as? MainActivity)?.billingManager?.getFormattedPrice(sku?.androidRelationId)
        buyPrice.text = formattedPrice

        buyContainer.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                purchaseVip(sku)
            }
        }

        setView(promptsView)
    }

    /**
     * Each row container holds its own view with id bonus_title, so the lookup is scoped to the
     * row found by viewId to style and label the right one.
     */
    fun setBonusRow(view: View, viewId: Int, stringId: Int) {
        val row = view.findViewById<ViewGroup>(viewId)
        val title = row.findViewById<TextView>(R.id.bonus_title)
        title.typeface = MainActivity.Fonts.instance.regularFont
        title.setText(stringId)
    }

    fun purchaseVip(sku: Sku?) {
        // Returns without feedback when the SKU or its store id is missing or the host has no
        // billing manager.
        val skuId = sku?.androidRelationId ?: return
        val billingManager = (hostActivity as? MainActivity)?.billingManager ?: return
        // The response code is not read. The dialog closes and PopupUtils shows its
        // unlimited-levels purchased popup.
        billingManager.purchase(skuId, { responseCode ->
            dismiss()
            PopupUtils.instance.showUnlimitedLevelsPurchasedDialog(hostActivity)
        })
    }

    companion object {
        /**
         * Returns true if all info about the VIP purchase offer is available in the SKU catalog to be able to
         * accurately display an offer to the user
         */
        fun isAvailable(): Boolean {
            // Both checks match what purchaseVip needs before it can start a purchase.
            val sku = Catalog.findUnlimitedLevelSku() ?: return false
            if (StringUtils.isBlank(sku.androidRelationId)) return false // Not available yet!
            return true
        }
    }
}
