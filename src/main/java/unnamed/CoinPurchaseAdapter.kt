/*
 * Lists coin packages in a RecyclerView and binds each row's image, coin count, bonus label and
 * price button. The list is sorted by the price amount that the activity's billing manager
 * reports. A row whose price the billing manager cannot supply gets no button, and tapping it
 * opens a billing-disconnected dialog. A priced row passes its Sku to onBuyClicked from both the
 * button and the whole row.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils
import java.text.NumberFormat
import java.util.Locale

class CoinPurchaseAdapter(val activity: MainActivity, unsortedItems: List<Sku>, val onBuyClicked: (Sku) -> Unit) : RecyclerView.Adapter<CoinPurchaseAdapter.CoinViewHolder>() {

    companion object {
    }

    /**
     * Looks up the row's views once per holder and sets the bold font on the three text views, so
     * binding only has to change content.
     */
    inner class CoinViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val image: SimpleDraweeView = itemView.findViewById(R.id.item_coin_purchase_image)
        val amount: TextView = itemView.findViewById(R.id.item_coin_purchase_amount)
        val bonus: TextView = itemView.findViewById(R.id.item_coin_purchase_bonus_amount)
        val button: TextView = itemView.findViewById(R.id.item_coin_purchase_button)

        init {
            this.amount.typeface = MainActivity.Fonts.instance.boldFont
            this.bonus.typeface = MainActivity.Fonts.instance.boldFont
            this.button.typeface = MainActivity.Fonts.instance.boldFont
        }
    }

    /**
     * Sorted once at construction, in ascending price order. Items with no known price come first,
     * which covers both a null billing manager and a null amount. Price changes after construction
     * do not reorder the list.
     */
    val items = unsortedItems.sortedWith { a, b ->
            compareNullsFirst<Long>( activity.billingManager?.getPriceAmount(a.androidRelationId), activity.billingManager?.getPriceAmount(b.androidRelationId))
        }

    private val priceFormat = NumberFormat.getNumberInstance(Locale.getDefault())

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: CoinViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): CoinViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_iap_coin_purchase, parent, false)
        return CoinViewHolder(view)
    }

    private fun bindItem(holder: CoinViewHolder, position: Int) {
        val sku = items[position]

        PlayerPictures.setSkuPicture(holder.image, sku.itemImageToken, sku.sku)

        // The coin count is the digits of the title joined together, so a title of "1,200 Coins"
        // gives 1200, which is formatted for the default locale. A title with no digits makes
        // toLong throw NumberFormatException.
        val amountFixed = priceFormat.format(sku.title.filter { it.isDigit() }.toLong())
        holder.amount.text = holder.itemView.context.getString(R.string.dialog_coin_purchase_amount, amountFixed)

        // The first row, which is the cheapest once sorted, never shows a bonus. Other rows show
        // one only when calculateBonus returns a non-zero value.
        when (position) {
            0 -> {
                holder.bonus.visibility = View.GONE
            }
            RecyclerView.NO_POSITION -> {
                // bonus label is left as it is
            }
            else -> {
                val bonus = calculateBonus(sku)

                if (bonus == 0L) {
                    holder.bonus.visibility = View.GONE
                } else {
                    holder.bonus.visibility = View.VISIBLE
                    holder.bonus.text = holder.itemView.context.getString(R.string.dialog_coin_purchase_bonus, priceFormat.format(bonus))
                }
            }
        }

        // A missing billing manager and an unknown sku both give an empty price, which leads to
        // the branch without a purchase.
        val price = activity.billingManager?.getFormattedPrice(sku.androidRelationId) ?: ""

        if (StringUtils.isBlank(price)) {
            LogDispatcher.logWarning("IAP: Can't find price for sku: $sku", "ERROR")
            holder.button.visibility = View.GONE
            // Without a price the row cannot start a purchase, so tapping it explains that billing
            // is unavailable.
            holder.itemView.setOnClickListener {
                showBillingDisconnected()
            }
        } else {
            holder.button.visibility = View.VISIBLE
            holder.button.text = price
            holder.button.setOnClickListener {
                onBuyClicked(sku)
            }
            holder.itemView.setOnClickListener {
                onBuyClicked(sku)
            }
        }
    }

    private fun showBillingDisconnected() {
        PopupUtils.instance.showTitledDialog(activity, R.string.iap_purchase_disabled_title, activity.getString(R.string.plato_iap_billing_disconnected_body), R.string.plato_close)
    }

    /**
     * Returns how many of the title's coins are bonus, using the bonus fraction stored in
     * ProductCatalog.coinAmounts under the sku's relationLastSegment. For example, 1200 coins with
     * a fraction of 0.2 give a base of 1200 / 1.2 = 1000, so the bonus is 200. A sku with no map
     * entry counts as 0 and gets no bonus.
     */
    private fun calculateBonus(sku: Sku): Long {
        val bonus = ProductCatalog.coinAmounts[sku.relationLastSegment]?:0f

        if (bonus == 0F) {
            return 0
        }

        val coins = sku.title.filter { it.isDigit() }.toLong().toFloat()
        // share of the total that lies above the base amount
        return (coins - coins / (1 + bonus)).toLong()
    }

}
