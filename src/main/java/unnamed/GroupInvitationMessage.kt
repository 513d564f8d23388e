/*
 * Models a group invitation and builds one from two kinds of input. Each builder stores the
 * message in the given bundle and returns that same bundle. The payload path refreshes the stored
 * group from the profile. The pending path applies the profile to the invitee and upserts the
 * invitee.
 */
package unnamed

import android.content.res.Resources
import com.plato.android.R
import com.belberix.App
import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.addressee.Individual
import com.belberix.messages.Message
import com.belberix.messages.MessageManager

class GroupInvitationMessage(
     addressee: Addressee,
    private val invitee: Individual
) : Message(addressee) {
    override val type = Type.GROUP_INVITATION

    override fun describe(
        resources: Resources
    ): String {
        return resources.getString(R.string.plato_group_invite)
    }

    fun getInvitee() = invitee
    override fun getPreviewText() = invitee.id.toString()

    companion object Factory {
        fun addInvitationFromPayload(poopMessage: InviteRequest, addressee: Addressee, bundle: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {
            // Requires addressee to be a Group; any other Addressee makes this cast throw
            // ClassCastException.
            LocalData.updateGroupFromInfo(addressee as Group, poopMessage.profile)
            val inviteeId = App.toUuid(poopMessage.inviteeId)
            val invitee = LocalData.loadIndividual(inviteeId)
            bundle.message = GroupInvitationMessage(addressee, invitee)
            return bundle
        }

        fun addInvitationFromPending(poopMessage: InvitePacket, addressee: Addressee, bundle: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {
            val inviteeId = App.toUuid(poopMessage.inviteeId)
            val invitee = LocalData.loadIndividual(inviteeId)
            invitee.applyUserProfile(poopMessage.profile)
            // Persists the invitee after its profile update, so later loads see the new profile.
            SQLiteThread.instance.upsertIndividual(invitee)
            bundle.message = GroupInvitationMessage(addressee, invitee)
            return bundle
        }
    }
}
