/*
 * Shows a list of coin packs in a dialog, starts a billing purchase when a row is tapped, and
 * keeps the wallet's balance display current while the dialog is open. Each row's click passes its
 * Sku to buyCoins. buyCoins uses a flag to block overlapping purchases and shows a progress bar
 * until one of the two billing callbacks clears it. The balance-updated observer is added during
 * construction and removed in the dismiss listener. When opened with item purchase params, a
 * purchase that leaves enough coins for that item hands off to the item purchase dialog.
 */
package com.belberix.ui.customview.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.plato.android.R
import com.belberix.event.EventObservable
import com.belberix.iap.BillingManager
import com.belberix.iap.Catalog
import com.belberix.iap.Inventory
import com.belberix.ui.customview.iap.WalletView
import com.belberix.ui.full.MainActivity
import com.belberix.ui.recyclerview.VerticalDecoratedRecyclerView
import com.belberix.utils.PopupUtils
import unnamed.BaseDialog
import unnamed.CoinPurchaseAdapter
import unnamed.LogDispatcher
import unnamed.Sku

class CoinPurchaseDialog(private val mainActivity: MainActivity, private val listener : ItemPurchaseDialog.ItemPurchaseParams?) : BaseDialog(mainActivity), EventObservable.EventObserver {
    /**
     * registerEvents both adds and removes exactly these events, so an event added here is also
     * unregistered on dismiss.
     */
    private val coinEvents = listOf( EventObservable.Event.COINS_BALANCE_UPDATED )
    private val walletView : WalletView
    private val progressBar : ProgressBar
    /**
     * Set while a billing call is pending. Both billing callbacks clear it, so taps made before
     * either callback runs are ignored.
     */
    private var purchaseInProgress = false

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_iap_coins_purchase, null)

        walletView = view.findViewById(R.id.coins_purchase_wallet_view)
        walletView.hideBuyButton()
        progressBar = view.findViewById(R.id.buy_progress_bar)

        view.findViewById<TextView>(R.id.coin_purchase_cancel).apply {
            setTypeface(MainActivity.Fonts.instance.boldFont)
            setOnClickListener { dismiss() }
        }

        setupCoinRecycler(view)
        setView(view)

        // registerEvents also installs the dismiss listener that undoes this registration.
        registerEvents()
    }

    private fun getCoinBalance() : Long
        = Inventory.instance.getCoinsBalance()

    private fun setupCoinRecycler(view : View)
        = view.findViewById<VerticalDecoratedRecyclerView>(R.id.coins_purchase_coin_recycler).apply {
            setItemDecorator()
            addDividerDecoration()
            layoutManager = LinearLayoutManager(context)
            adapter = CoinPurchaseAdapter(mainActivity, Catalog.coinSkusForApp, {buyCoins(it)})
        }

    private fun registerEvents() {
        for (event in coinEvents)
            EventObservable.addObserver(event, this)
        // The removal loop mirrors the add loop above, so the dialog stops observing once it is
        // dismissed.
        setOnDismissListener {
            for (event in coinEvents)
                EventObservable.removeObserver(event, this@CoinPurchaseDialog)
        }
    }

    override fun onEvent(eventType: EventObservable.Event, payload: EventObservable.EventPayload?) {
        if ( eventType == EventObservable.Event.COINS_BALANCE_UPDATED )
            // Only the balance event is handled; any other event type is ignored.
            walletView.setBalance()
    }

    private fun buyCoins(sku : Sku) {
        if (purchaseInProgress)
            return

        purchaseInProgress = true
        progressBar.visibility = View.VISIBLE

        // The first callback handles a finished purchase. The second receives a response code and
        // acts only when BillingManager.isSuccess rejects that code.
        mainActivity.billingManager?.purchase(sku.androidRelationId, {
            purchaseInProgress = false
            progressBar.visibility = View.GONE
            listener?.let {params ->
                if (params.sku.price <= getCoinBalance()) {
                    dismiss()
                    PopupUtils.instance.showItemPurchaseDialog(mainActivity, params, sku)
                }
            }
        }, { responseCode ->
            purchaseInProgress = false
            progressBar.visibility = View.GONE

            if (!BillingManager.isSuccess(responseCode)) {
                val errorBase = "Purchase for item ${sku.sku} failed. Reason: "
                // The raw response code is appended to the logged message.
                LogDispatcher.logWarning(errorBase + responseCode, "error")
                // The message combines the pack's localized title with a reason string chosen from
                // the response code.
                val message = context.getString(
                        R.string.iap_purchase_failed_text,
                        sku.localizedTitle,
                        getString(BillingManager.getReasonResId(responseCode)))
                PopupUtils.instance.showTitledDialog(
                        mainActivity,
                        R.string.iap_purchase_failed_title,
                        message,
                        R.string.plato_ok)
                // Dismissed only on failure, after the error popup is shown.
                dismiss()
            }
        })
    }
}
