/*
 * Game message view holder that can refresh statusView's icon for a new status.
 */
package unnamed

import android.view.View
import com.belberix.messages.Message

class StatusViewHolder(itemView: View) : GameMessageViewHolder(itemView) {

    fun updateStatus(status: Message.Status) {
        UiUtils.setStatusIcon(statusView, status)
    }

}
