/*
 * Shows a dialog whose title, icon and message come from the constructor; populate runs in init,
 * after those values are stored, so the overridden getters return them.
 */
package unnamed

import android.app.Activity

class MessageDialog(activity: Activity, private val titleText: String, private val resId: Int, private val messageText: String) : BaseMessageDialog(activity) {
    override val message: String
        get() {
        return messageText
    }

    override val title: String
        get() {
        return titleText
    }

    override val iconRes: Int
        get() {
        return resId
    }

    init {
        populate()
    }
}
