/*
 * Wraps AlertDialog.Builder so a dialog lists text labels and sends a tap either to one callback
 * with the row index or to each row's own action; each constructor sets the items immediately.
 */
package com.belberix.ui.customview.dialog

import android.app.Activity
import android.content.DialogInterface
import com.plato.android.R
import androidx.appcompat.app.AlertDialog

/**
 * Builds an alert dialog which displays a list of possible actions.
 * Displays the actions in the order in which they appear in the [actionStringResIds] param.
 */
class ActionAlertDialogBuilder : AlertDialog.Builder {

    /**
     * It has no initializer, so every constructor must assign it; the item-based constructor
     * assigns a no-op because its rows run their own actions.
     */
    private var actionSelectedCallback: (Int) -> Unit

    //region --------- Constructors

    constructor(activity: Activity,
                actionStringResId: Int,
                onActionSelected: () -> Unit
    ) : super(activity, R.style.AppCompatAlertDialogStyle) {
        // Drops the index, which with a single label can only be 0.
        this.actionSelectedCallback = { onActionSelected() }
        showActions(arrayOf(
                activity.getString(actionStringResId)
        ))
    }

    constructor(activity: Activity,
                actionStringResIds: List<Int>,
                onActionSelected: (Int) -> Unit
    ) : super(activity, R.style.AppCompatAlertDialogStyle) {
        this.actionSelectedCallback = onActionSelected
        // The callback gets the list position, not the resource id: tapping the second of three
        // entries calls onActionSelected(1).
        showActions(actionStringResIds.map {
            activity.getString(it)
        }.toTypedArray())
    }

    constructor(activity: Activity,
                actionableItems: List<ActionItem>
    ) : super(activity, R.style.AppCompatAlertDialogStyle) {
        showActionItems(actionableItems.map { it.actionString }.toTypedArray(),
                actionableItems)

        this.actionSelectedCallback = { /* no-op */ }
    }

    //endregion -----------

    //region --------- Private functions

    private fun showActions(actionStrings: Array<String>) {
        setItems(
                actionStrings,
                DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
                    actionSelectedCallback(index)
                }
        )
    }

    private fun showActionItems(
            actionStrings: Array<String>,
            actionableItems: List<ActionItem>
    ) {
        // Indexes actionableItems by the tapped position, which lines up because actionStrings
        // were mapped from that same list in the same order.
        setItems(
                actionStrings,
                DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
                    actionableItems[index].actionToCommit()
                }
        )
    }


    //endregion -----------


    /* Helper classes
     ***************************/

    class ActionItem(val actionString: String, val actionToCommit: () -> Unit)

}
