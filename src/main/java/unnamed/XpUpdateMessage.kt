/*
 * Builds an XP_UPDATE message for an addressee, carrying game id, XP before, after and bonus, and
 * an optional sender id.
 */
package unnamed

import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.messages.Message
import com.belberix.messages.MessageManager

import plato.lib.common.UUID

class XpUpdateMessage(
    addressee: Addressee,
    var gameId: String,
    var xpBefore: Long,
    var xpAfter: Long,
    versionId: VersionId?,
    var xpBonus: Long,
) : Message(addressee) {
    var senderId: UUID? = null

    init {
        // senderId stays null without a versionId.
        if (versionId != null) {
            senderId = App.toUuid(versionId)
        }
    }

    override val type: Message.Type = Message.Type.XP_UPDATE

    companion object {
        fun addToBundle(poopMessage: GameStatePacket, addressee: Addressee, bundle: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {
            // Maps packet fields by position: startTime to xpBefore, endTime to xpAfter, roomId2
            // to versionId, lastActive to xpBonus.
            bundle.message = XpUpdateMessage(addressee, poopMessage.gameId, poopMessage.startTime, poopMessage.endTime, poopMessage.roomId2, poopMessage.lastActive)
            return bundle
        }
    }
}
