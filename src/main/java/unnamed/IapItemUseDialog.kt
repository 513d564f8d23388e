/*
 * Shows a dialog for one purchasable item, with its preview picture, the count held in the
 * inventory and a use button that equips it. Construction decides once, from Inventory's canEquip
 * result and item count, whether use is offered. The click handler then acts on that snapshot: it
 * equips directly, hands off to EquipItemDialog when another item in the category must come off
 * first, or only logs. Each branch ends in dismiss, either directly or from the network callback,
 * and onItemStatusChanged is passed on so inventory changes reach the caller.
 */
package unnamed

import android.app.Activity
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.iap.Inventory
import com.belberix.network.NetworkUtils
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils

abstract class IapItemUseDialog(activity: Activity, val sku: Sku, private val layoutResId: Int, val onItemStatusChanged: () -> Unit) : BaseDialog(activity) {
    /**
     * Inflated without a parent. The layout given as layoutResId must contain every view id looked
     * up below, or construction throws.
     */
    val rootView: View = LayoutInflater.from(context).inflate(layoutResId, null)
    private val useContainer: ConstraintLayout = rootView.findViewById(R.id.iap_item_use_container)
    private val useProgressBar: ProgressBar = rootView.findViewById(R.id.use_progress_bar)
    /**
     * Set on the first accepted click and never cleared here, so one dialog runs at most one use
     * attempt.
     */
    var busy = false

    init {
        val itemUseLabel: TextView = rootView.findViewById(R.id.iap_item_use_count)
        itemUseLabel.typeface = MainActivity.Fonts.boldFont

        val useLabel: TextView = rootView.findViewById(R.id.iap_item_use_label)
        useLabel.typeface = MainActivity.Fonts.boldFont

        val cancelLabel: TextView = rootView.findViewById(R.id.iap_item_cancel)
        cancelLabel.typeface = MainActivity.Fonts.boldFont

        cancelLabel.setOnClickListener { dismiss() }

        val itemImage: SimpleDraweeView = rootView.findViewById(R.id.item_preview_image)

        PlayerPictures.setSkuPicture(itemImage, sku.previewImageToken, sku.sku)

        val equipRequestResult = Inventory.instance.canEquip(sku.sku)

        val itemInventoryCount = Inventory.instance.countItems(sku.sku)

        // Use is offered only when at least one item is owned and the equip result is YES or
        // NEEDS_UNEQUIP_FIRST. For example, a count of 2 with YES shows the container and formats
        // 2 into the count label.
        val visibility = if (itemInventoryCount > 0 &&
                (equipRequestResult == Inventory.EquipRequestResult.YES || equipRequestResult == Inventory.EquipRequestResult.NEEDS_UNEQUIP_FIRST)) {
            itemUseLabel.text = context.getString(R.string.iap_amount_of_items_x, itemInventoryCount)
            View.VISIBLE
        } else {
            // The item can't be used here; let subclasses react once construction is done
            Handler().post { onCreate() }

            View.GONE
        }

        useContainer.visibility = visibility

        useContainer.setOnClickListener {
            if (!busy) {
                busy = true

                useProgressBar.visibility = View.VISIBLE
                // equipRequestResult is the value captured at construction, and inventory changes
                // made after the dialog opened are not rechecked here.
                when (equipRequestResult) {
                    Inventory.EquipRequestResult.YES -> {
                        equip(sku)
                    }
                    Inventory.EquipRequestResult.NEEDS_UNEQUIP_FIRST -> {
                        val categoryItemToUnequip = Inventory.instance.findEquippedInCategory(sku.category)
                        val itemToEquip = Inventory.instance.findUnequippedItem(sku.sku)

                        if (categoryItemToUnequip == null || itemToEquip == null) {
                            AppLogger.logError("Can't find equip or unequip inventory items SKU " + sku.sku)
                        } else {
                            EquipItemDialog(activity, itemToEquip, categoryItemToUnequip, onItemStatusChanged).show()
                        }

                        dismiss()
                    }
                    else -> {
                        LogDispatcher.logWarning("Attempt to equipping an item " +
                                "${sku.sku}/${sku.androidRelationId}", "error")
                        dismiss()
                    }
                }
            }
        }
    }

    /**
     * Hook for subclasses; it is empty by default and is called only when use is not available.
     */
    open fun onCreate() {

    }

    /**
     * Sends the request for an unequipped inventory item found for the SKU. On success, the
     * inventory is updated before the success toast. On an error or a missing item, a titled
     * dialog is shown only while App.activityRef still holds an activity.
     */
    private fun equip(sku: Sku) {
        val inventoryItem = Inventory.instance.findUnequippedItem(sku.sku)
        if (inventoryItem != null) {
            NetworkUtils.instance.sendInvitation(inventoryItem, object : NetworkUtils.ModelListener {
                override fun onResult(versionedItemsEvent: VersionedItemsEvent) {
                    Inventory.instance.handleInventoryUpdate(versionedItemsEvent, onItemStatusChanged)

                    App.showToastFormatted(R.string.iap_equip_success_message, sku.localizedTitle)

                    dismiss()
                }

                override fun onError(errorMessage: String) {
                    val activity = App.activityRef.get()
                    if (activity != null) {
                        PopupUtils.instance.showTitledDialog(activity, R.string.iap_equip_failed_title,
                                String.format(context.getString(R.string.iap_equip_failed_text), sku.localizedTitle, errorMessage), R.string.plato_ok)
                    }

                    dismiss()
                }
            })
        } else {

            val errorMessage = String.format(context.getString(R.string.iap_equip_failed_sku_not_found), sku.sku, sku.androidRelationId)
            LogDispatcher.logWarning(errorMessage, "error")


            val activity = App.activityRef.get()
            if (activity != null) {
                PopupUtils.instance.showTitledDialog(activity, R.string.iap_equip_failed_title, errorMessage, R.string.plato_ok)
            }

            dismiss()
        }
    }
}
