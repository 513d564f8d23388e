package unnamed

import android.app.Activity

class MessageDialog(activity: Activity, private val title: String, private val resId: Int, private val message: String) : BaseMessageDialog(activity) {
    override fun getMessage(): String {
        return message
    }

    override fun getTitle(): String {
        return title
    }

    override fun getIconRes(): Int {
        return resId
    }

    init {
        // Runs after the constructor properties are assigned, so the overrides already return the
        // passed values.
        populate()
    }
}
