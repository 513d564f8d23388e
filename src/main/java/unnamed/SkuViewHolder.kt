/*
 * Shows one SKU row: its picture, its title and an optional game icon. It then shows at most one
 * detail, chosen from remaining equip time, an equipped marker, an owned count or a price. Each
 * show method calls hideContent first, so only one detail view is visible at a time. hideContent
 * uses INVISIBLE to keep the row's layout size, while hideAll uses GONE to collapse it. bindSku
 * decides which detail to show from the Inventory state.
 */
package unnamed

import android.animation.AnimatorInflater
import android.content.res.Resources
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.game.type.GameTypeManager
import com.belberix.iap.Inventory
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util

class SkuViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView)
{
    val itemImage: SimpleDraweeView = itemView.findViewById(R.id.item_image)
    val gameIconImage: SimpleDraweeView = itemView.findViewById(R.id.game_icon_image)

    val titleView: TextView = itemView.findViewById(R.id.item_title)
    val priceIcon: ImageView = itemView.findViewById(R.id.item_price_icon)
    val priceValue: TextView = itemView.findViewById(R.id.item_price_value)
    val amountView: TextView = itemView.findViewById(R.id.item_amount)
    val equippedTimeView: TextView = itemView.findViewById(R.id.item_equipped_time)
    val equippedIndicator: ImageView = itemView.findViewById(R.id.item_equipped_indicator)

    init {
        applyRaiseAnimator()

        titleView.typeface = MainActivity.Fonts.instance.semiboldFont
        priceValue.typeface = MainActivity.Fonts.instance.regularFont
        amountView.typeface = MainActivity.Fonts.instance.boldFont
    }

    fun showEquippedTime(equippedTimeString: String) {
        hideContent()
        // When the string is blank, no detail view is visible afterwards, because hideContent has
        // already hidden all of them.
        if (!equippedTimeString.isBlank()) {
            equippedTimeView.visibility = View.VISIBLE
            equippedTimeView.text = equippedTimeString
        }
    }

    fun showPrice(priceString: String) {
        hideContent()
        priceIcon.visibility = View.VISIBLE
        priceValue.text = priceString
        priceValue.visibility = View.VISIBLE
    }

    fun hideAll() {
        priceIcon.visibility = View.GONE
        priceValue.visibility = View.GONE
        amountView.visibility = View.GONE
        equippedTimeView.visibility = View.GONE
        equippedIndicator.visibility = View.GONE
    }

    fun hideContent() {
        priceIcon.visibility = View.INVISIBLE
        priceValue.visibility = View.INVISIBLE
        amountView.visibility = View.INVISIBLE
        equippedTimeView.visibility = View.INVISIBLE
        equippedIndicator.visibility = View.INVISIBLE
    }

    fun showEquippedIndicator() {
        hideContent()
        equippedIndicator.visibility = View.VISIBLE
    }

    fun applyRaiseAnimator() {
        // stateListAnimator needs API 21. On older devices the raise effect is skipped, and a
        // missing animator resource is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val animator = AnimatorInflater.loadStateListAnimator(itemView.context, R.animator.selector_raise)
                itemView.stateListAnimator = animator
            } catch (ignored: Resources.NotFoundException) {
            }

        }
    }

    fun bindSku(sku: Sku, onItemClicked: (sku: Sku) -> Unit, withInventory: Boolean = true) {
        PlayerPictures.setSkuPicture(itemImage, sku.itemImageToken, sku.sku)

        titleView.text = sku.localizedTitle

        val gameId = sku.gameId
        // A blank gameId hides the icon with GONE, so the title area gets the space back.
        if (gameId.isBlank()) {
            gameIconImage.visibility = View.GONE
        } else {
            val definition = GameTypeManager.getLatestGameType(gameId)
            PlayerPictures.setDicePicture(gameIconImage, definition)
            gameIconImage.visibility = View.VISIBLE
        }

        // An owned SKU that is equipped shows its remaining time when the effect value is above 0,
        // and otherwise shows the marker. An owned SKU being equipped by the server also shows the
        // marker. Other owned SKUs show their count, so 3 owned gives showAmount with the text
        // formatted from 3. An unowned SKU shows its price.
        val itemInInventoryCount = if (withInventory) Inventory.countItems(sku.sku) else 0
        if (withInventory) {
            if (itemInInventoryCount > 0) {
                val context = itemView.context
                if (Inventory.isEquipped(sku.sku)) {
                    val equippedExpirationTime = App.me.effects.getEffectValueById(sku.sku)
                    if (equippedExpirationTime > 0) {
                        showEquippedTime(InventorySku.Factory.formatRemainingTime(context, equippedExpirationTime))
                    } else {
                        showEquippedIndicator()
                    }
                } else if (Inventory.canEquip(sku.sku) === Inventory.EquipRequestResult.EQUIPPING_BY_SERVER) {
                    showEquippedIndicator()
                } else {
                    val countString = context.getString(R.string.iap_amount_of_items_x, itemInInventoryCount)
                    showAmount(countString)
                }
            } else {
                // A price of -1 shows the price icon with empty text.
                showPrice(if (sku.price != -1L) Util.formatNumber(sku.price) else "")
            }
        } else {
            // Without inventory, every detail view is collapsed with GONE rather than made
            // INVISIBLE.
            hideAll()
        }

        itemView.setOnClickListener(ItemClickListener(onItemClicked, sku))
    }

    fun showAmount(amount: String) {
        hideContent()
        amountView.visibility = View.VISIBLE
        amountView.text = amount
    }

    /**
     * Captures the SKU at bind time. Each bind sets a new listener, so a recycled row reports the
     * SKU it shows now.
     */
    private class ItemClickListener constructor(private val onItemClicked: (sku: Sku) -> Unit, private val sku: Sku) : View.OnClickListener {
        override fun onClick(view: View) {
            onItemClicked(sku)
        }
    }
}
