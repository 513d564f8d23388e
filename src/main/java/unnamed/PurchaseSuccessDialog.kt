/*
 * Dialog shown after a purchase. The init block fills the title and the description with the
 * item's localized title and sets their fonts. In onCreate, if GameTypeManager returns a latest
 * game type for the item's game, the description is replaced with text naming the item and that
 * game. Otherwise the description is hidden.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.plato.android.R
import com.belberix.game.type.GameTypeManager
import com.belberix.ui.full.MainActivity

internal class PurchaseSuccessDialog(
    activity: Activity,
    sku: Sku,
    onItemStatusChanged: () -> Unit
) : IapItemUseDialog(activity, sku, R.layout.dialog_iap_purchase_success, onItemStatusChanged) {

    /**
     * Looked up on each access rather than stored, so init and onCreate both find the view in
     * rootView.
     */
    private val descriptionView: TextView
        get() = rootView.findViewById(R.id.item_purchase_success_description)

    init {
        val title: TextView = rootView.findViewById(R.id.item_purchase_success_title)
        val description = descriptionView

        title.text = activity.getString(R.string.iap_purchase_success_dialog_title, sku.localizedTitle)
        title.typeface = MainActivity.Fonts.boldFont

        description.text = activity.getString(R.string.iap_purchase_success_dialog_description, sku.localizedTitle)
        description.typeface = MainActivity.Fonts.regularFont

        setView(rootView)
    }

    override fun onCreate() {
        val skuGameId = sku.gameId
        val gameType = GameTypeManager.getLatestGameType(skuGameId)
        val descriptionView = descriptionView

        if (gameType == null) {
            descriptionView.visibility = View.GONE
        } else {
            descriptionView.text = context.getString(
                R.string.game_upgrades_item_purchase_success,
                sku.title,
                gameType.localeData.title
            )
        }
    }

}
