/*
 * Configures the shared edit dialog for changing the user's Plato ID. It prefills the current
 * name, caps input at 12 characters and, on confirm, logs the attempt and sends the new ID through
 * NetworkUtils. A server error is shown inside the dialog. Success logs a second activity, runs
 * the caller's callback and then dismisses the dialog with a success message.
 */
package unnamed

import android.app.Activity
import com.plato.android.R
import com.belberix.App
import com.belberix.logging.useractivity.UserActivityLogger
import com.belberix.network.NetworkUtils

class PlatoIdDialog(activity: Activity, private val onPlatoIdChanged: () -> Unit) : BaseEditDialog(activity) {

    /**
     * Prefills the field with the user's current Plato ID.
     */
    override fun getInitialText(): String? {
        return App.me.name
    }

    override fun getProgressText(): String {
        return getString(R.string.plato_checking_availability)
    }

    override val title: String
        get() = getString(R.string.plato_change_id)

    override val maxLength: Int
        get() = 12

    /**
     * A null error from the server becomes an empty string, so the dialog always receives text to
     * show.
     */
    override fun formatErrorText(errorString: String?): String {
        return errorString ?: ""
    }

    /**
     * The edit attempt is logged before the request is sent, so it is recorded even when the
     * change later fails.
     */
    override fun onConfirmed(inputString: String) {
        UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.editPlatoId)

        NetworkUtils.setPlatoId(inputString, object : NetworkUtils.CommandListener {

            override fun onError(errorString: String?) {
                showError(errorString)
            }

            // The caller's callback runs before dismissal, letting it refresh the visible ID while
            // the dialog still exists.
            override fun onSuccess() {
                UserActivityLogger.logActivity(UserActivityLogger.UserActivityName.platoIdChanged)
                onPlatoIdChanged.invoke()

                dismissAndReport(R.string.plato_change_id_success)
            }
        })
    }

    companion object
}
