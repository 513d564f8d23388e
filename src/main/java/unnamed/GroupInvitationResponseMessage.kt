package unnamed

import com.belberix.addressee.Addressee
import com.belberix.messages.Message

/**
 * Message carrying a response to a group invitation
 */
public class GroupInvitationResponseMessage(addressee: Addressee) : Message(addressee) {

    private val responseType = Message.Type.GROUP_INVITATION_RESPONSE

    /**
     * Always reports GROUP_INVITATION_RESPONSE; every instance carries the same fixed type.
     */
    override val type: Message.Type
        get() {
        return responseType
    }

    /** Set by whoever answers the invitation; Network sends them as the reply's target and flag. */
    var invitee: Addressee = addressee
    var response: Boolean = false
}
