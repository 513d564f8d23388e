/*
 * Shows the Catalog's SKUs for one game as RecyclerView rows. Each row inflates the catalog item
 * layout and binds one SKU with the shared click callback. The SKU list is fetched once at
 * construction, so later catalog changes don't appear here.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.plato.android.R
import com.belberix.iap.Catalog
import com.belberix.ui.customview.iap.ShopView
import com.belberix.ui.full.MainActivity

class CatalogAdapter(private val gameId: String, private val onItemClicked: (Sku) -> Unit) : RecyclerView.Adapter<SkuViewHolder>() {

    init {
        // With stable ids on, getItemId must give each row a unique id that doesn't change.
        setHasStableIds(true)
    }

    private val items: List<Sku> = Catalog.getSkusForGame(gameId)

    companion object {

        // Builds the click callback through ShopView with true and null, and passes
        // onItemPurchasedCallback on.
        fun create(activity: MainActivity, gameId: String, onItemPurchasedCallback: () -> Unit): CatalogAdapter {
            return CatalogAdapter(gameId, ShopView.buildOnItemClickedCallback(activity, true, null, onItemPurchasedCallback))
        }

    }

    override fun onBindViewHolder(holder: SkuViewHolder, position: Int) {
        holder.bindSku(items[position], onItemClicked)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // Unique only if no two SKUs of the game share a sku value.
        return items[position].sku
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkuViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_iap_catalog, parent, false)

        return SkuViewHolder(view)
    }
}
