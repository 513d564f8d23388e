/*
 * Handles an incoming friend invitation. handleInvitation copies the event's profile onto the
 * addressee, marks it as invited-to-me and adds it as a friend. It then upserts the addressee into
 * SQLite and sets a FriendInvitationMessage as the bundle's message. That message is never
 * displayable in any bucket and describes itself with a fixed string resource.
 */
package unnamed

import android.content.res.Resources
import com.plato.android.R
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.friends.Friend
import com.belberix.friends.FriendUtils
import com.belberix.messages.Message
import com.belberix.messages.MessageManager

class FriendInvitationMessage(addressee: Addressee) : Message(addressee) {
    override val type = Message.Type.FRIEND_INVITATION

    override fun isDisplayable(bucket: MessageBucket?): Boolean {
        return false
    }

    override fun describe(resources: Resources): String {
        return resources.getString(R.string.plato_added_friend_text)
    }

    companion object {

        fun handleInvitation(poopMessage: ProfileEvent, addressee: Addressee,
                             bundle: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {

            // Casts without checking, so an addressee that is not an Individual throws
            // ClassCastException.
            addressee as Individual
            addressee.applyUserProfile(poopMessage.profile)
            // The invitation is listed (People tab, invitations screen) from its Friend record.
            addressee.friendStatus = Friend.InviteStatus.INVITED_TO_ME.ordinal
            FriendUtils.addFriend(addressee)

            SQLiteThread.instance.upsertIndividual(addressee)
            bundle.message = FriendInvitationMessage(addressee)

            return bundle
        }
    }

}
