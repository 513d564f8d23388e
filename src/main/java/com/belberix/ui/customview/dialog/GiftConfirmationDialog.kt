/*
 * Shows a confirmation popup before a catalog item is sent as a gift to another user. It also
 * shows that user's picture and a wallet view. The constructor inflates the layout and wires the
 * wallet and cancel actions. Only when the SKU id is found in the catalog does it fill in the
 * preview, price and text and attach the send listener. A send tap either redirects to coin
 * purchase or sets the sending flag and calls sendGift. sendGift's callbacks then dismiss the
 * dialog on success or failure.
 */
package com.belberix.ui.customview.dialog

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.belberix.App
import com.belberix.addressee.Individual
import com.belberix.iap.Catalog
import com.belberix.iap.Inventory
import com.belberix.network.NetworkUtils
import com.belberix.ui.customview.iap.WalletView
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util
import com.plato.android.R
import unnamed.BaseDialog
import unnamed.LogDispatcher
import unnamed.PlayerPictures
import unnamed.Sku

class GiftConfirmationDialog(private @field:SuppressLint("StaticFieldLeak") val mainActivity: MainActivity,
                             private val giftReceiver: Individual, randomCoinPurchase: Boolean, purchasedSkuId: Long) : BaseDialog(mainActivity) {
    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.dialog_gift_confirmation, null)
    @SuppressLint("StaticFieldLeak")
    private val sendButton: TextView
    @SuppressLint("StaticFieldLeak")
    private val progressBar: ProgressBar
    /**
     * Set to true when a request starts and not cleared here, so the click listener ignores later
     * taps and one dialog cannot send the gift twice.
     */
    private var sending: Boolean = false

    init {
        val walletView = rootView.findViewById<WalletView>(R.id.wallet_view)
        // Opening a purchase from the wallet closes this dialog, so it does not stay over the
        // purchase screen.
        walletView.setPurchaseAction(mainActivity) { this.dismiss() }
        sendButton = rootView.findViewById(R.id.send_gift_confirm_button)
        sendButton.typeface = MainActivity.Fonts.instance.boldFont
        progressBar = rootView.findViewById(R.id.send_gift_progress_bar)
        val cancelButton = rootView.findViewById<TextView>(R.id.send_gift_cancel)
        cancelButton.typeface = MainActivity.Fonts.instance.boldFont
        cancelButton.setOnClickListener { this.dismiss() }

        val receiverImageView = rootView.findViewById<SimpleDraweeView>(R.id.gift_receiver_image)
        PlayerPictures.setAddresseePicture(receiverImageView, giftReceiver)

        // If no SKU matches the id, the send button gets no listener and tapping it does nothing,
        // while the preview, price and description keep their layout defaults.
        val sku = Catalog.findSkuById(purchasedSkuId)
        if (sku != null) {
            val itemPreviewImage = rootView.findViewById<SimpleDraweeView>(R.id.item_preview_image)
            PlayerPictures.setSkuPicture(itemPreviewImage, sku.previewImageToken, sku.sku)
            val itemPriceText = rootView.findViewById<TextView>(R.id.item_price)
            itemPriceText.text = Util.formatNumber(sku.price)
            itemPriceText.typeface = MainActivity.Fonts.instance.boldFont
            val confirmationText = rootView.findViewById<TextView>(R.id.gifting_process_description)
            confirmationText.typeface = MainActivity.Fonts.instance.regularFont
            confirmationText.text = Util.fromHtml(context.getString(R.string.plato_gift_send_confirmation, sku.localizedTitle, giftReceiver.safeName))
            sendButton.setOnClickListener(SendClickListener(sku, this))
        }

        setView(rootView)
    }

    private fun sendGift(sku: Sku) {
        // On success the dialog is dismissed first, then the gift flow for the same receiver is
        // opened.
        NetworkUtils.instance.giftSku(sku, giftReceiver.id, {
            this.dismiss()
            mainActivity.openGiftFlow(giftReceiver)
        }, { message: String?, reason: Long ->
            LogDispatcher.logWarning("Failed to gift " + sku.title + " to user " + giftReceiver.id + ". " + message + ". Reason: " + reason, "error")
            // A null server message falls back to the generic localized failure text.
            App.showToastText(message ?: getString(R.string.plato_gift_send_failed))
            // After a failure, inventory and network state are fetched again so the local balance
            // can catch up with the server before the next attempt.
            Inventory.instance.requestInventory()
            Inventory.instance.refreshNetwork()
            this.dismiss()
        }
        )
    }

    private class SendClickListener(val sku: Sku, val dialog: GiftConfirmationDialog) : android.view.View.OnClickListener {
        override fun onClick(view: android.view.View?) {
            if (!dialog.sending) {
                // A balance of 40 for a price of 50 opens the coin purchase dialog, while a
                // balance of exactly 50 goes on to send.
                if (Inventory.instance.getCoinsBalance() < sku.price) {
                    PopupUtils.instance.showCoinPurchaseDialog(dialog.mainActivity)
                    dialog.dismiss()
                } else {
                    dialog.sending = true
                    dialog.progressBar.visibility = View.VISIBLE
                    dialog.sendGift(sku)
                }
            }
        }
    }
}
