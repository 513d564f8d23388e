/*
 * Offers the catalog's utility item for purchase. The init block inflates the layout, sets fonts
 * and shows the utility Sku's price from the MainActivity billing manager. It also wires the
 * cancel and buy controls. A buy tap starts the purchase, and success runs onPurchaseSuccess and
 * then dismisses the dialog. isAdBlockAvailable tells callers whether the catalog holds such an
 * item with a non-blank id.
 */
package com.belberix.ui.customview.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.plato.android.R
import com.belberix.iap.Catalog
import com.belberix.ui.full.MainActivity
import unnamed.BaseDialog
import unnamed.Sku

class AdBlockDialog(activity: Activity, private val onPurchaseSuccess: () -> Unit) : BaseDialog(activity) {

    /**
     * The constructor argument is not a property, so this copy lets startPurchase reach the
     * billing manager after construction.
     */
    private val activity2 = activity

    init {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_ad_block, null)

        view.findViewById<TextView>(R.id.ad_block_buy_title).apply {
            typeface = MainActivity.Fonts.instance.regularFont
        }

        view.findViewById<TextView>(R.id.ad_block_buy_body_one).apply {
            typeface = MainActivity.Fonts.instance.regularFont
        }

        view.findViewById<TextView>(R.id.ad_block_buy_body_two).apply {
            typeface = MainActivity.Fonts.instance.regularFont
        }

        view.findViewById<TextView>(R.id.ad_block_buy_body_three).apply {
            typeface = MainActivity.Fonts.instance.regularFont
        }

        view.findViewById<TextView>(R.id.ad_block_item_cancel).apply {
            typeface = MainActivity.Fonts.instance.boldFont

            setOnClickListener {
                dismiss()
            }
        }

        view.findViewById<ConstraintLayout>(R.id.ad_block_buy_container).apply buyButton@{

            findViewById<TextView>(R.id.buy_label).apply {
                typeface = MainActivity.Fonts.instance.boldFont
            }

            view.findViewById<TextView>(R.id.ad_block_buy_price).apply {
                typeface = MainActivity.Fonts.instance.boldFont

                val adBlockSku = Catalog.findUtilitySku()

                text = (activity as? MainActivity)?.billingManager?.getFormattedPrice(adBlockSku?.androidRelationId)

                // The click listener goes on the whole container, not on the price label.
                this@buyButton.setOnClickListener {
                    // Taps within 1000 ms of the last accepted one are ignored: after a tap
                    // accepted at 5000 ms, a tap at 5600 is dropped and one at 6100 goes through.
                    if (System.currentTimeMillis() - lastClickMillis > 1000) {
                        lastClickMillis = System.currentTimeMillis()
                        startPurchase(adBlockSku)
                    }
                }
            }
        }

        setView(view)
    }

    /**
     * This initializer runs after the init block, but the listener reads the value only at tap
     * time, so the first tap sees 0 and passes the check.
     */
    private var lastClickMillis = 0L

    private fun startPurchase(adBlockSku: Sku?) {
        // Nothing happens when the Sku or its id is missing, or when the activity is not a
        // MainActivity.
        adBlockSku?.androidRelationId?.let { adBlockAndroidRelationId ->
            (activity2 as? MainActivity)?.billingManager?.purchase(adBlockAndroidRelationId, {
                onPurchaseSuccess()
                dismiss()
            })
        }
    }

    companion object {
        fun isAdBlockAvailable() =
                Catalog.findUtilitySku()?.androidRelationId?.isNotBlank() == true
    }

}
