package unnamed

import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import org.json.JSONObject
import plato.lib.common.UUID
import java.nio.charset.Charset

/**
 * A game move. data is the move JSON; it is null for a move packet that carries none. Stored with
 * data as its payload.
 */
class MoveMessage(addressee: Addressee, sessionId: UUID, var data: JSONObject?) : GameMessage(addressee, sessionId) {

    var timeUsed: Int = 0

    override val type: Message.Type
        get() = Message.Type.MOVE

    override fun toJson(): String? = data?.toString()

    companion object {
        fun build(poopMessage: MoveUpdatePacket, addressee: Addressee, bundle: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {
            val sessionId = App.marshalUUID(poopMessage.psessionId)
            val data = if (poopMessage is MovePacket) JSONObject(String(poopMessage.move, Charset.forName("UTF-8"))) else null
            bundle.message = MoveMessage(addressee, sessionId, data)
            return bundle
        }
    }
}
