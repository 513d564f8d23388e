/*
 * Represents a stats update in a game session as a message that is never displayed. create takes
 * psessionId from an EntryListMessage and converts it with App.marshalUUID. It then stores a new
 * StatsUpdateMessage in the given bundle and returns that same bundle, replacing any message
 * already in it.
 */
package unnamed

import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.messages.Message
import com.belberix.messages.MessageManager

import plato.lib.common.UUID

internal class StatsUpdateMessage(addressee: Addressee, sessionId: UUID) : GameMessage(addressee, sessionId) {

    override fun isDisplayable(conversation: MessageBucket?): Boolean {
        // False for every conversation, null included.
        return false
    }

    override val type = Message.Type.STATS_UPDATE

    companion object {

        fun create(poopMessage: EntryListMessage, addressee: Addressee, bundle: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {

            val sessionId = App.marshalUUID(poopMessage.psessionId)

            bundle.message = StatsUpdateMessage(addressee, sessionId)

            return bundle
        }
    }
}
