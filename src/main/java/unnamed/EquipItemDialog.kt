/*
 * Shows a confirmation dialog for replacing an equipped shop item with another, and sends the
 * equip request when the user confirms. Both items are resolved through Catalog first. Only when
 * both are found does the dialog fill in previews, titles, warning text, remaining time and the
 * confirm action; cancel is wired in every case. Confirming hands the item to NetworkUtils, whose
 * listener updates Inventory with the caller's callback on success, reports failures in a popup,
 * and dismisses the dialog either way.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.App
import com.belberix.iap.Catalog
import com.belberix.iap.Inventory
import com.belberix.network.NetworkUtils
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils

class EquipItemDialog(activity: Activity, itemToEquip: ShopItem, alreadyEquippedItem: ShopItem, callback: () -> Unit) : BaseDialog(activity) {
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_unequip_equip_inventory_item, null)
        val equippedItemOrNull = Catalog.findSkuById(alreadyEquippedItem.skuId)
        val itemToEquipOrNull = Catalog.findSkuById(itemToEquip.skuId)
        // If either SKU lookup returns null, the content views stay as inflated and the confirm
        // button gets no click listener, which leaves cancel as the only action.
        if (equippedItemOrNull != null && itemToEquipOrNull != null) {
            val previewImage = view.findViewById<SimpleDraweeView>(R.id.item_to_equip_image_preview)
            PlayerPictures.setSkuPicture(previewImage, itemToEquipOrNull.previewImageToken, itemToEquipOrNull.sku)
            val titleText = findTextView(view, R.id.item_to_equip_title)
            titleText.text = itemToEquipOrNull.localizedTitle
            titleText.typeface = MainActivity.Fonts.instance.boldFont
            findTextView(view, R.id.warning_text).text = activity.getString(R.string.iap_equip_unequip_dialog_warning, itemToEquipOrNull.localizedTitle, equippedItemOrNull.localizedTitle)
            val equippedPreviewImage = view.findViewById<SimpleDraweeView>(R.id.already_equipped_item_image)
            PlayerPictures.setSkuPicture(equippedPreviewImage, equippedItemOrNull.itemImageToken, equippedItemOrNull.sku)
            // A positive effect value for the equipped item's sku is treated as remaining time.
            // Zero or less keeps the time-left text hidden.
            val currentTime = App.me.effects.getEffectValueById(equippedItemOrNull.sku)
            if (currentTime > 0) {
                val timeLeftText = findTextView(view, R.id.already_equipped_item_time_left)
                timeLeftText.text = InventorySku.Factory.formatRemainingTime(context, currentTime)
                timeLeftText.visibility = View.VISIBLE
                titleText.typeface = MainActivity.Fonts.instance.semiboldFont
            }
            val confirmButton = findTextView(view, R.id.action_confirm)
            confirmButton.typeface = MainActivity.Fonts.instance.boldFont
            confirmButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Removing the listener on the first tap stops repeated taps from sending the
                    // equip request again. The progress bar stays visible until the network
                    // listener dismisses the dialog.
                    v.setOnClickListener(null)
                    val progressBar = view.findViewById<ProgressBar>(R.id.confirm_progress_bar)
                    progressBar.visibility = View.VISIBLE
                    equipItem(itemToEquip, callback)
                }
            })
        }
        val cancelButton = findTextView(view, R.id.action_cancel)
        cancelButton.typeface = MainActivity.Fonts.instance.boldFont
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })
        setView(view)
    }

    private fun findTextView(root: View, id: Int): TextView {
        return root.findViewById<TextView>(id)
    }

    private fun equipItem(item: ShopItem, callback: () -> Unit) {
        NetworkUtils.instance.sendInvitation(item,
            object : NetworkUtils.ModelListener {

                // Looked up from Catalog on every access, so it is null whenever the item's skuId
                // has no catalog entry.
                private val itemTitle: String?
                    get() {
                        val skuOrNull = Catalog.findSkuById(item.skuId)
                        val titleOrNull = skuOrNull?.localizedTitle
                        return titleOrNull
                    }

                override fun onResult(event: VersionedItemsEvent) {
                    // The caller's callback is passed into the inventory update rather than
                    // invoked here. The success toast is skipped when no title can be found.
                    Inventory.instance.handleInventoryUpdate(event, callback)
                    itemTitle?.let { title ->
                        App.showToastFormatted(R.string.iap_equip_success_message, title)
                    }
                    dismiss()
                }

                override fun onError(message: String) {
                    // The same text, built from the item title and the server message, is both
                    // logged and shown. The popup appears only while App.activityRef still holds
                    // an activity.
                    val errorMessage = context.getString(R.string.iap_equip_failed_text, itemTitle, message)
                    LogDispatcher.logWarning(errorMessage, "error")
                    val activityOrNull = App.activityRef.get()
                    activityOrNull?.let { activity ->
                        PopupUtils.instance.showTitledDialog(activity, R.string.iap_equip_failed_title, errorMessage, R.string.plato_ok)
                    }
                    dismiss()
                }
            }
        )
    }
}
