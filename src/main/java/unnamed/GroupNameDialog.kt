/*
 * Name-entry dialog for a private group: it starts from defaultName or empty text, caps input at
 * 28 characters, shows no progress or error text, and passes the confirmed text to stringApplied
 * before dismissing.
 */
package unnamed

import android.app.Activity
import com.plato.android.R

class GroupNameDialog(
        activity: Activity,
        private val defaultName: String?,
        private val stringApplied: (String) -> Unit) : BaseEditDialog(activity) {

    override val title: String get() = getString(R.string.private_group_choose_name)

    override fun getInitialText(): String? = defaultName ?: ""

    override fun getProgressText(): String = ""

    override val maxLength: Int get() = 28

    override fun formatErrorText(errorText: String?): String {
        return ""
    }

    override fun onConfirmed(inputString: String) {
        stringApplied.invoke(inputString)
        dismiss()
    }

}
