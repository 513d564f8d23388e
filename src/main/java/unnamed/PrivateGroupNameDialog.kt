/*
 * A single-field edit dialog for a private group's text. It starts with the current text, or an
 * empty string when that is null. It passes the confirmed input to the callback and then dismisses
 * itself. It supplies empty error and progress texts and a maximum length of 80.
 */
package unnamed

import android.app.Activity
import com.plato.android.R

class PrivateGroupNameDialog(
        activity: Activity,
        private val currentText: String?,
        private val onTextApplied: (String)->Unit
) : BaseEditDialog(activity) {

    override fun onConfirmed(inputString: String) {
        // The callback runs before dismiss, so it receives the input while the dialog is still
        // showing.
        onTextApplied(inputString)
        dismiss()
    }

    override val title: String get() = getString(R.string.private_group_choose_description)

    override fun getInitialText(): String? = currentText ?: ""

    override fun formatErrorText(text: String?): String = ""

    override val maxLength: Int get() = 80

    override fun getProgressText(): String = ""

}
