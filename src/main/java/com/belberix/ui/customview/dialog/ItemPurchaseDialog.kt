/*
 * Builds the dialog for a single shop item, filling in its title, description, price and equip
 * state. From it the user can buy the item with coins, remove it while it is equipped, or send it
 * as a gift. The init block reads Inventory to decide which controls appear, then wires their
 * click listeners. Buy and remove go through NetworkUtils callbacks, which pass the returned
 * VersionedItemsEvent to Inventory.handleInventoryUpdate and then dismiss the dialog. The busy
 * flag is set before either request starts, so repeated taps on remove or buy do not send a second
 * request.
 */
package com.belberix.ui.customview.dialog

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Individual
import com.belberix.friends.FriendUtils
import com.belberix.iap.Catalog
import com.belberix.iap.Inventory
import com.belberix.iap.SKUCategory
import com.belberix.network.NetworkUtils
import com.belberix.ui.customview.iap.WalletView
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util

import unnamed.IapItemUseDialog
import unnamed.InventorySku
import unnamed.LogDispatcher
import unnamed.PlayerPictures
import unnamed.ShopItem
import unnamed.Sku
import unnamed.VersionedItemsEvent

/**
 * itemPurchaseParams is kept as a property because the coin-purchase dialog is opened with the
 * same params when the balance is too low. purchasedSku is only read in init, to show the pack
 * that was just bought.
 */
class ItemPurchaseDialog(
    mainActivity: MainActivity,
    private val itemPurchaseParams: ItemPurchaseParams,
    purchasedSku: Sku?
) : IapItemUseDialog(
    mainActivity,
    itemPurchaseParams.sku,
    R.layout.dialog_iap_item,
    itemPurchaseParams.onItemStatusChanged
) {

    private val titleView: TextView = rootView.findViewById(R.id.iap_item_title)
    private val descriptionView: TextView = rootView.findViewById(R.id.iap_item_description)

    private val removeButton: TextView = rootView.findViewById(R.id.iap_item_remove)
    private val removeProgressBar: ProgressBar = rootView.findViewById(R.id.remove_progress_bar)
    private val buyContainer: ConstraintLayout =
        rootView.findViewById(R.id.iap_item_buy_container)
    private val buyProgressBar: ProgressBar = rootView.findViewById(R.id.buy_progress_bar)
    private val sendAsGiftButton: TextView = rootView.findViewById(R.id.iap_item_send_as_gift)
    private val buyPriceView: TextView = rootView.findViewById(R.id.iap_item_buy_price)

    /**
     * Sends the coin purchase for sku. On success it refreshes network state and applies the
     * returned inventory. The lambda then notifies listeners and may show a success popup.
     */
    private fun buyAction() {
        NetworkUtils.purchaseSku(sku, object : NetworkUtils.PurchaseListener {
            override fun onResult(inventory: VersionedItemsEvent) {
                Inventory.refreshNetwork()
                Inventory.handleInventoryUpdate(inventory) {
                    onItemStatusChanged()
                    val isEquipped = Inventory.isEquipped(sku.sku)
                    val category = SKUCategory.findById(sku.category)
                    // The success popup is skipped when the item is already equipped after the
                    // update, or when its category is UNLIMITED_LEVELS. For example, an item that
                    // ends up equipped gets no popup. Enum constants are singletons, so the
                    // identity comparison matches by category.
                    if (!isEquipped && category !== SKUCategory.UNLIMITED_LEVELS) {
                        PopupUtils.showItemPurchaseSuccessDialog(
                            activity,
                            sku,
                            onItemStatusChanged
                        )
                    }
                }
                dismiss()
            }

            // On failure the reason code is logged and a toast is shown. A fresh inventory is then
            // requested, so local state is rebuilt from the server rather than assumed.
            override fun onFailure(reason: Long) {
                LogDispatcher.logWarning(
                    "Failed to buy " + sku.title + " item with coins. Reason " + reason,
                    "error"
                )
                App.showToastRes(R.string.iap_purchase_inventory_item_fail_title)
                Inventory.requestInventory()
                Inventory.refreshNetwork()
                dismiss()
            }
        })
    }

    /**
     * Shows the remaining time only when the effect value for this sku is positive. For zero or
     * negative values, item_time_left keeps whatever visibility the layout gives it.
     */
    fun showTimeLeft(v: View) {
        val timeLeft = App.me.effects.getEffectValueById(sku.sku)
        if (timeLeft > 0L) {
            val timeLeftView = v.findViewById<TextView>(R.id.item_time_left)
            timeLeftView.text = InventorySku.Factory.formatRemainingTime(context, timeLeft)
            timeLeftView.typeface = MainActivity.Fonts.semiboldFont
            timeLeftView.visibility = View.VISIBLE
        }
    }

    /**
     * Sends the request for the equipped ShopItem through NetworkUtils.requestInvitation. On
     * success the returned inventory is applied with onItemStatusChanged as its callback, and the
     * dialog closes.
     */
    private fun removeItem(item: ShopItem) {
        NetworkUtils.requestInvitation(item, object : NetworkUtils.ModelListener {
            override fun onResult(model: VersionedItemsEvent) {
                Inventory.handleInventoryUpdate(model, onItemStatusChanged)
                dismiss()
            }

            override fun onError(errorMessage: String) {
                val itemSKU: Sku? = Catalog.findSkuById(item.skuId)
                // Falls back to "Unknown" when the sku is not in the Catalog or has no localized
                // title, so the error text can still be formatted.
                val title: String = itemSKU?.localizedTitle ?: "Unknown"
                val errorText: String = String.format(
                    context.getString(R.string.iap_unequip_failed_text),
                    title,
                    errorMessage
                )
                LogDispatcher.logWarning(errorText, "error")
                // If activityRef no longer holds an activity, the popup is skipped. The warning is
                // still logged and the dialog still dismissed.
                App.activityRef.get()
                    ?.let {
                        PopupUtils.showTitledDialog(
                            it,
                            R.string.iap_unequip_failed_title,
                            errorText,
                            R.string.plato_ok
                        )
                    }

                dismiss()
            }
        })
    }

    init {
        val isEquipped = Inventory.isEquipped(sku.sku)
        removeButton.typeface = MainActivity.Fonts.boldFont
        // The remove button appears only for an equipped item, and the time-left label is filled
        // only in that case.
        removeButton.visibility = if (isEquipped) {
            showTimeLeft(rootView)
            View.VISIBLE
        } else {
            View.GONE
        }
        // Buying is offered only when the user owns none of this sku and it is not hidden from the
        // shop. For example, a count of 1 hides the buy container.
        buyContainer.visibility =
            if (Inventory.countItems(sku.sku) == 0 && !sku.isHiddenFromShop) View.VISIBLE else View.GONE
        val buyLabel = buyContainer.findViewById<TextView>(R.id.buy_label)
        buyLabel.typeface = MainActivity.Fonts.boldFont
        titleView.text = sku.localizedTitle
        titleView.typeface = MainActivity.Fonts.boldFont
        descriptionView.text = sku.localizedDescription
        descriptionView.typeface = MainActivity.Fonts.regularFont
        buyPriceView.text = Util.formatNumber(sku.price)
        buyPriceView.typeface = MainActivity.Fonts.boldFont
        // Starting a purchase from the wallet view closes this dialog.
        rootView.findViewById<WalletView>(R.id.iap_wallet_view).setPurchaseAction(
            mainActivity
        ) {
            dismiss()
        }

        removeButton.setOnClickListener { v: View? ->
            if (!busy) {
                busy = true
                removeProgressBar.visibility = View.VISIBLE
                // If no equipped item is found for the sku, there is nothing to send, so the
                // dialog just closes.
                val itemToRemove = Inventory.findEquippedItem(sku.sku)
                if (itemToRemove != null) {
                    removeItem(itemToRemove)
                } else {
                    dismiss()
                }
            }
        }
        buyContainer.setOnClickListener { v: View? ->
            if (!busy) {
                // The check uses strict less-than. With a balance of 40 and a price of 50, the
                // coin-purchase dialog opens and this one closes. With a balance of exactly 50,
                // the purchase goes ahead.
                if (Inventory.getCoinsBalance() < sku.price) {
                    PopupUtils.showCoinPurchaseDialog(mainActivity, itemPurchaseParams)
                    dismiss()
                } else {
                    busy = true
                    buyProgressBar.visibility = View.VISIBLE
                    buyAction()
                }
            }
        }
        if (purchasedSku != null) {
            val purchasedCoinsImage = rootView.findViewById<SimpleDraweeView>(
                R.id.iap_item_purchased_coins_image
            )
            purchasedCoinsImage.visibility = View.VISIBLE
            PlayerPictures.setSkuPicture(
                purchasedCoinsImage,
                purchasedSku.itemImageToken,
                purchasedSku.sku
            )
            val purchasedCoinsTitle = rootView.findViewById<TextView>(R.id.iap_item_purchased_coins_title)
            purchasedCoinsTitle.text =
                mainActivity.getString(R.string.iap_purchase_success_dialog_title, purchasedSku.localizedTitle)
            purchasedCoinsTitle.typeface = MainActivity.Fonts.boldFont
            purchasedCoinsTitle.visibility = View.VISIBLE
        }
        // The gift button is hidden when gifting is turned off in the params, when the user has no
        // friends, or when the item is hidden from the shop.
        if (!itemPurchaseParams.shouldShowGiftOption || !FriendUtils.hasFriends() || sku.isHiddenFromShop) {
            sendAsGiftButton.visibility = View.GONE
        } else {
            sendAsGiftButton.visibility = View.VISIBLE
            sendAsGiftButton.typeface = MainActivity.Fonts.boldFont
            // This listener is not guarded by busy and closes the dialog on every path.
            sendAsGiftButton.setOnClickListener { v: View? ->
                if (Inventory.getCoinsBalance() < sku.price) {
                    PopupUtils.showCoinPurchaseDialog(mainActivity, itemPurchaseParams)
                } else {
                    val individual = itemPurchaseParams.fromConversationWithIndividual
                    // Opened from a conversation, the gift goes straight to confirmation for that
                    // individual. Otherwise friend selection opens for the sku.
                    if (individual != null) {
                        GiftConfirmationDialog(
                            mainActivity,
                            individual,
                            true,
                            sku.sku
                        ).show()
                    } else {
                        mainActivity.openSelectFriend(sku.sku)
                    }
                }
                dismiss()
            }
        }
        // The root view is attached only after every view has been filled and every listener set.
        setView(rootView)
    }

    /**
     * Bundles what the dialog needs so it can be forwarded as one value. onItemStatusChanged is
     * given to the superclass and is run after inventory updates.
     */
    data class ItemPurchaseParams(
        val sku: Sku,
        val shouldShowGiftOption: Boolean,
        val fromConversationWithIndividual: Individual?,
        val onItemStatusChanged: () -> Unit
    )
}
