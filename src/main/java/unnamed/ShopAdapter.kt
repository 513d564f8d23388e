/*
 * Lists purchasable items below a wallet row in the shop. Row 0 is always the wallet, bound by
 * setting its balance, and each later row shows items[position - 1]; the two kinds use view types
 * 1 and 2. create chooses and orders the items, and refreshWallet rebinds only the wallet row.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.plato.android.R
import com.belberix.addressee.Individual
import com.belberix.iap.Catalog
import com.belberix.iap.SKUCategory
import com.belberix.ui.customview.iap.ShopView
import com.belberix.ui.customview.iap.WalletView
import com.belberix.ui.full.MainActivity
import java.lang.ref.WeakReference

class ShopAdapter(private val activityRef: WeakReference<Activity>, private val items: List<Sku>, private val onItemClicked: (Sku) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    fun inflate(parent: ViewGroup, layoutResId: Int): View {
        return LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
    }

    override fun getItemCount(): Int {
        // One extra row for the wallet, so an empty item list still shows the wallet.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 1 else 2
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Row 1 maps to items[0], since row 0 is taken by the wallet.
        if (getItemViewType(position) == 1) {
            (holder as WalletViewHolder).walletView.setBalance()
        } else {
            (holder as SkuViewHolder).bindSku(items[position - 1], onItemClicked)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            WalletViewHolder(activityRef, inflate(parent, R.layout.item_shop_category_header))
        } else {
            SkuViewHolder(inflate(parent, R.layout.item_iap_catalog))
        }
    }

    fun refreshWallet() {
        // Rebinds row 0, which calls setBalance again.
        notifyItemChanged(0)
    }

    inner class WalletViewHolder(activityWeakReference: WeakReference<Activity>, rootView: View) : RecyclerView.ViewHolder(rootView) {
        val walletView: WalletView

        init {
            walletView = itemView.findViewById(R.id.wallet_view)
            val activity = activityWeakReference.get()
            // If the activity has already been collected, the wallet gets no purchase action.
            activity?.let { walletView.setPurchaseAction(it) }
        }
    }

    companion object {
        fun create(mainActivity: MainActivity, skuCategory: SKUCategory, gameId: String?, individual: Individual?, onItemPurchasedCallback: () -> Unit): ShopAdapter {
            val skuList: List<Sku>
            // A null or blank gameId lists every filtered catalog item whose category matches
            // skuCategory; otherwise the game's own items are used and skuCategory plays no part.
            skuList = if (gameId == null || gameId.isBlank()) {
                val list = ArrayList<Sku>()
                for (sku in Catalog.getSkusFiltered()) {
                    if (skuCategory.id == sku.category) {
                        list.add(sku)
                    }
                }
                list
            } else {
                Catalog.getSkusForGame(gameId)
            }
            // Highest order first, e.g. orders 1, 3, 2 become 3, 2, 1.
            val sortedSkuList = skuList.sortedByDescending { it.order }
            return ShopAdapter(WeakReference(mainActivity), sortedSkuList, ShopView.buildOnItemClickedCallback(mainActivity, true, individual, onItemPurchasedCallback))
        }
    }
}
