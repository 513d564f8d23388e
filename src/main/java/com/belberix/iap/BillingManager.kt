package com.belberix.iap

import android.app.Activity
import com.belberix.App
import com.belberix.network.NetworkUtils
import com.plato.android.R
import unnamed.LogDispatcher
import unnamed.Purchase
import unnamed.VersionedItemsEvent

/**
 * The shop's link to the store (MainActivity.billingManager): prices of the store items, and the
 * purchase flow. A paid purchase is only delivered once the server accepted its receipt and the
 * inventory was refreshed. Callbacks run on the main thread with a store response code.
 */
class BillingManager(private val activity: Activity) {

    /**
     * The store's price text of an item, or null when the store knows no price for it.
     */
    fun getFormattedPrice(storeSku: String?): String? {
        return storeSku?.let { BillingStore.getFormattedPrice(it) }
    }

    /**
     * The store's price of an item in micros, or null when unknown.
     */
    fun getPriceAmount(storeSku: String?): Long? {
        return storeSku?.let { BillingStore.getPriceAmountMicros(it) }
    }

    fun purchase(storeSku: String, onSuccess: (Int) -> Unit, onFailure: ((Int) -> Unit)? = null) {
        val fail = { responseCode: Int -> App.mainHandler.post { onFailure?.invoke(responseCode) } }
        BillingStore.launchPurchase(storeSku, object : BillingStore.PurchaseListener {
            override fun onPurchased(storeSku: String, purchaseToken: String) {
                // Items of another build's store (dev, stage, mena) are not delivered here.
                if (!Catalog.isPurchaseValid(storeSku, activity.packageName)) {
                    LogDispatcher.logWarning("IAP: purchase of $storeSku is not valid for ${activity.packageName}", "error")
                    fail(BillingStore.DEVELOPER_ERROR)
                    return
                }
                val purchase = Purchase(activity.packageName, storeSku, purchaseToken)
                NetworkUtils.instance.submitReceipt(purchase, object : NetworkUtils.ReceiptListener {
                    override fun onResult(message: VersionedItemsEvent) {
                        App.mainHandler.post {
                            Inventory.handleInventoryUpdate(message) {
                                Inventory.refreshNetwork()
                                onSuccess(BillingStore.OK)
                            }
                        }
                    }

                    override fun onDone() {
                        App.mainHandler.post {
                            Inventory.refreshNetwork()
                            Inventory.requestInventory(true) { onSuccess(BillingStore.OK) }
                        }
                    }

                    override fun onError(ie: String?) {
                        LogDispatcher.logWarning("IAP: receipt for $storeSku was refused: $ie", "error")
                        fail(BillingStore.ERROR)
                    }
                })
            }

            override fun onFailed(responseCode: Int) {
                fail(responseCode)
            }
        })
    }

    companion object {
        fun isSuccess(responseCode: Int): Boolean = responseCode == BillingStore.OK

        /**
         * The text shown for a failed purchase.
         */
        fun getReasonResId(responseCode: Int): Int {
            return when (responseCode) {
                BillingStore.USER_CANCELED -> R.string.iap_billing_reason_user_canceled
                BillingStore.SERVICE_DISCONNECTED, BillingStore.SERVICE_UNAVAILABLE, BillingStore.BILLING_UNAVAILABLE -> R.string.plato_iap_billing_disconnected_body
                BillingStore.ITEM_UNAVAILABLE -> R.string.iap_billing_reason_item_unavailable
                BillingStore.ITEM_ALREADY_OWNED -> R.string.iap_billing_reason_item_already_owned
                else -> R.string.iap_billing_reason_error
            }
        }
    }
}
