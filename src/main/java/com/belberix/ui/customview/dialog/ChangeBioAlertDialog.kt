/*
 * Edit dialog for the profile bio. It is prefilled with the current value, limited to 150
 * characters and accepts empty text so the bio can be cleared. Confirming logs the edit and passes
 * the text to SupplementalProfileManager.setNewBio. On success it logs, dismisses with a success
 * message and then calls onBioChanged; on error the dialog shows the message.
 */
package com.belberix.ui.customview.dialog

import android.app.Activity
import com.plato.android.R
import com.belberix.addressee.supplemental.SupplementalProfileManager
import com.belberix.logging.useractivity.UserActivityLogger
import unnamed.BaseEditDialog

class ChangeBioAlertDialog(
        activity: Activity,
        private val initialBioValue: String,
        private var onBioChanged: () -> Unit
) : BaseEditDialog(activity) {

    override val maxLength: Int
        get() = 150

    override val hint: String
        get() = context.getString(R.string.profile_bio_placeholder)

    override val title: String
        get() = getString(R.string.profile_bio_change_title)

    override fun getInitialText(): String? {
        return initialBioValue
    }

    override fun allowsEmptyText(): Boolean {
        return true
    }

    override fun getProgressText(): String {
        return getString(R.string.profile_bio_change_in_progress)
    }

    override fun onConfirmed(inputString: String) {
        UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.editBio)

        SupplementalProfileManager.setNewBio(inputString,
                onSuccess = {
                    UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.bioChanged)
                    dismissAndReport(R.string.profile_bio_change_success)
                    onBioChanged()
                },
                onError = {
                    showError(it)
                }
        )
    }

    override fun formatErrorText(primaryErrorText: String?): String {
        // A message from the failure is shown as is; only a null message falls back to the generic
        // failure string.
        return primaryErrorText ?: getString(R.string.profile_bio_change_failure)
    }

}
