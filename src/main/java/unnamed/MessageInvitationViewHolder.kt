/*
 * Holds the accept and decline buttons of an invitation row; the casts throw if those views are
 * missing or are not ImageButtons.
 */
package unnamed

import android.view.View
import android.widget.ImageButton
import com.plato.android.R

class MessageInvitationViewHolder(itemView: View) : unnamed.MessageSystemViewHolder(itemView) {
    val acceptButton: ImageButton = itemView.findViewById<View>(R.id.message_invitation_accept) as ImageButton
    val declineButton: ImageButton = itemView.findViewById<View>(R.id.message_invitation_decline) as ImageButton
}
