/*
 * When invoked with the activity, it shows a dialog from PopupUtils whose callback calls the
 * activity's onBackPressed.
 */
package com.belberix.ui.full

import com.belberix.utils.PopupUtils

object BackPressHandler: (MainActivity) -> Unit {

    override fun invoke(activity: MainActivity) {
        showExitPopup(activity)
    }

    private fun showExitPopup(activity: MainActivity) {
        PopupUtils.instance.showGameRequiresUpdateDialog(activity) {
            activity.onBackPressed()
        }
    }
}
