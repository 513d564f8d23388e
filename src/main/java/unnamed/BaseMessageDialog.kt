/*
 * Shows a dialog with an icon, title, message and one OK button that dismisses it, built from a
 * shared layout. The constructor inflates the layout and finds its text view, and subclasses
 * supply the three abstract values.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.plato.android.R

abstract class BaseMessageDialog(activity: Activity) : BaseDialog(activity) {

    private var contentView = View(activity)
    private var messageView = TextView(activity)

    init {
        contentView = View.inflate(this@BaseMessageDialog.activity, R.layout.dialog_base_message, null)
        messageView = contentView!!.findViewById(R.id.dialog_base_message_text) as TextView
    }

    abstract val iconRes: Int
    abstract val title: String
    abstract val message: String


    object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            di!!.dismiss()
        }
    }

    /**
     * Must be called after construction, because the abstract values come from subclass fields
     * that are still unset while this base constructor runs.
     */
    fun populate() {
        setView(contentView)
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.plato_ok), DismissListener)
        setTitle(title)
        setIcon(iconRes)
        messageView!!.text = message
    }
}
