/*
 * Edit dialog for sending a friend request by an entered id of at most 12 characters. Confirming
 * logs the attempt and calls NetworkUtils.updateProfileId. On success it logs again and closes
 * with an invitation-sent message; on failure it resets the friend list version and shows the
 * error in the dialog.
 */
package com.belberix.ui.customview.dialog

import android.app.Activity
import com.plato.android.R
import com.belberix.friends.FriendUtils
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.network.NetworkUtils
import unnamed.BaseEditDialog

class AddFriendAlertDialog(activity: Activity) : BaseEditDialog(activity) {

    override val minLength: Int
        get() = Integer.MAX_VALUE

    override val maxLength: Int
        get() = 12

    override fun getProgressText(): String {
        return getString(R.string.plato_finding_plato_id)
    }

    override val title: String
        get() = getString(R.string.plato_add_friend)

    override fun onConfirmed(inputString: String) {

        UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.addFriendByPlatoId)

        NetworkUtils.instance.updateProfileId(inputString, {
            UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.addedFriend)
            dismissAndReport(R.string.Friend_invitation_sent)
        }, {
            FriendUtils.instance.resetFriendListVersion()
            showError(it)
        })
    }

    override fun onStart() {
        super.onStart()
        UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.addFriendVC)
    }

    /**
     * Prefixes the friend request error string: a null message yields the prefix alone, and "not
     * found" yields the prefix plus ". not found".
     */
    override fun formatErrorText(primaryErrorText: String?): String {
        return getString(R.string.plato_friend_request_error) + if (primaryErrorText == null) "" else ". ${primaryErrorText}"
    }

}
