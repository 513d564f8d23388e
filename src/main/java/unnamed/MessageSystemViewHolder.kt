/*
 * Wraps the system-message text view of a chat row and sets its regular font once when the holder
 * is built. Callers can then set the text either as a CharSequence or from a string resource id.
 */
package unnamed

import android.view.View
import android.widget.TextView
import com.plato.android.R
import com.belberix.ui.full.MainActivity

open class MessageSystemViewHolder(itemView: View) : MessageViewHolder(itemView) {
    private val messageView = itemView.findViewById<TextView>(R.id.message_system)

    init {
        messageView.typeface = MainActivity.fonts.regularFont
    }

    fun setText(body: CharSequence) {
        messageView.text = body
    }

    fun setTextResource(id: Int) {
        messageView.setText(id)
    }
}
