/*
 * Carries out the option picked in the message options dialog: it copies the shown text, or asks
 * for confirmation before deleting the message.
 */
package com.belberix.ui.full

import com.plato.android.R
import com.belberix.utils.PopupUtils
import com.belberix.utils.Util

class TextMessageOptionSelectedCallback (private val owner : TextMessageOptionsCallback, private val mainActivity: MainActivity) : (Int) -> Unit {

    override fun invoke(i: Int) {

        // Indexes follow the order of the options list in TextMessageOptionsCallback. Any other
        // index does nothing.
        when (i) {
            0 -> Util.copyToClipboard(mainActivity, owner.displayedText)
            1 -> {
                PopupUtils.showTitledDialogWithButtons(
                        mainActivity,
                        R.string.plato_delete_message_confirmation_title,
                        owner.fragment.getString(R.string.plato_delete_message_confirmation_description),
                        R.string.plato_delete,
                        R.string.alert_dialog_cancel,
                        { owner.message.delete() },
                        null)
            }
        }
    }
}
