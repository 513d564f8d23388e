/*
 * A chat text message addressed to a PublicGroup and typed PUBLIC_GROUP_TEXT_MESSAGE, which
 * reports itself not displayable for any bucket, null included.
 */
package unnamed

import com.belberix.messages.Message
import com.belberix.rooms.PublicGroup

class PublicGroupTextMessage(
        addressee: PublicGroup,
        text: String
) : ChatTextMessage(addressee, text) {
    override val type: Message.Type = Message.Type.PUBLIC_GROUP_TEXT_MESSAGE

    override fun isDisplayable(bucket: MessageBucket?): Boolean {
        return false
    }
}
