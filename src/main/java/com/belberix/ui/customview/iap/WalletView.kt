/*
 * A coin balance widget that inflates its children into itself and shows the formatted balance.
 * The constructor shows the Inventory balance right away, and setBalance can later show a given
 * value instead. Clicking the widget opens the coin purchase dialog only when setPurchaseAction
 * was given a MainActivity.
 */
package com.belberix.ui.customview.iap

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.plato.android.R
import com.belberix.iap.Inventory
import com.belberix.ui.full.MainActivity
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util

class WalletView : ConstraintLayout {

    private val balanceView : TextView

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // A merge layout with attachToRoot true makes its children direct children of this view,
        // which the findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.merge_wallet_container, this, true)


        val titleText : TextView = findViewById(R.id.wallet_view_title)
        val buyText : TextView = findViewById(R.id.wallet_view_buy)
        balanceView = findViewById(R.id.wallet_view_balance)


        titleText.typeface = MainActivity.Fonts.instance.boldFont
        buyText.typeface = MainActivity.Fonts.instance.boldFont
        balanceView.typeface = MainActivity.Fonts.instance.semiboldFont

        setBalance()
    }

    /**
     * Hides only the buy label. A click listener set by setPurchaseAction stays on the whole view.
     */
    fun hideBuyButton() {
        val purchaseAction = findViewById<View>(R.id.wallet_view_buy)
        purchaseAction.visibility = View.GONE
    }

    /**
     * Null reads the current Inventory balance. Any explicit value, including 0, is shown as
     * given.
     */
    fun setBalance(value : Long? = null) {
        balanceView.text = Util.formatNumber(value ?: Inventory.getCoinsBalance())
    }

    /**
     * The MainActivity cast happens at click time. A null or other activity makes the click do
     * nothing, and the callback runs before the dialog opens.
     */
    fun setPurchaseAction(activity: Activity?, onClickCallback: (() -> Unit)? = null) {
        setOnClickListener {
            val mainActivity = activity as? MainActivity
            if (mainActivity != null) {
                onClickCallback?.invoke()
                PopupUtils.showCoinPurchaseDialog(mainActivity)
            }
        }
    }
}
