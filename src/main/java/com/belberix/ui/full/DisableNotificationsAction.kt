/*
 * Asks the user to confirm turning off notifications for one addressee. On confirmation it sends
 * the request through NetworkUtils. Success and failure both go back to the fragment's
 * suppress-notifications callbacks with false as the first argument.
 */
package com.belberix.ui.full

import com.plato.android.R
import com.belberix.addressee.Addressee
import com.belberix.network.NetworkUtils
import com.belberix.utils.PopupUtils

/* ----------------------------------------------------------------- */
/* DisableNotificationsAction <<UI.Full>>                            */
/* ----------------------------------------------------------------- */

internal class DisableNotificationsAction(
        private val fragment: ConversationFragment,
        private val addressee: Addressee) : (MainActivity) -> Unit
{

    /* ---------------------------------------------- */
    /* Disables notifications -- invoke               */
    /* ---------------------------------------------- */

    override fun invoke(mainActivity: MainActivity) {
        // The addressee's display name is put into the localized text so the dialog names who will
        // be muted.
        val description =
            fragment.getString(
                R.string.plato_disable_notifications_text,
                addressee.displayName)

        // Passes the title, the button label, the description and the confirmation callback, in
        // that order.
        PopupUtils.showDelayedDialog(
            mainActivity,
            R.string.plato_disable_notifications,
            R.string.plato_disable,
            description,
            {confirmDisableNotifications()}
        )
    }

    // The error value from the failure callback is passed to the fragment unchanged.
    private fun confirmDisableNotifications() =
        NetworkUtils.sendToAddressee(
            addressee, {onDisableSuccess()}, {fragment.onSuppressNotificationsFailed(false, it)})

    private fun onDisableSuccess() =
            fragment.onSuppressNotificationsSuccess(false)

}
