/*
 * Represents a reply to a game session invitation: whether it was accepted, and a player count.
 * The two values are stored as a small JSON object under the keys "a" and "s", and the secondary
 * constructor rebuilds the message from such an object. toDisplayText picks a localized string
 * from the accepted flag. fromPoopMessage turns a FlaggedMessage into this message and places it
 * inside an insert bundle.
 */
package unnamed

import android.content.res.Resources
import com.plato.android.R
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import org.json.JSONObject
import plato.lib.common.UUID

class AcceptanceMessage(addressee: Addressee, sessionId: UUID, accepted: Boolean, playerCount: Int) : GameMessage(addressee, sessionId) {
    private var accepted: Boolean = false
    var playerCount: Int = 0
        private set

    override val isAccepted: Boolean
        get() = accepted

    override val isAcceptedForDisplay: Boolean
        get() = accepted

    val isAcceptedValue: Boolean
        get() = accepted

    init {
        this.accepted = accepted
        this.playerCount = playerCount
    }

    /**
     * getBoolean and getInt throw JSONException if "a" or "s" is missing, so the data should come
     * from toJson.
     */
    constructor(addressee: Addressee, session_id: UUID, sqlite_data: JSONObject) : this(addressee, session_id, sqlite_data.getBoolean("a"), sqlite_data.getInt("s")) {}

    override fun toDisplayText(resources: Resources): String {
        // If any link in this chain is null, the untitled strings are used instead. For example,
        // an accepted reply with the title Chess formats the accepted-title string with Chess.
        val gameTitle = session?.gameType?.localeData?.title

        if (gameTitle != null) {
            return resources.getString(if (accepted) R.string.plato_invitation_accepted_title else R.string.plato_invitation_declined_title, gameTitle)
        } else {
            return resources.getString(if (accepted) R.string.plato_game_started else R.string.plato_game_declined)
        }
    }

    override val type: Message.Type
        get() = Message.Type.PSESSION_INVITATION_RESPONSE

    override fun toJson(): String {
        val json = JSONObject()
        JsonUtil.put(json, "a", accepted)
        JsonUtil.put(json, "s", playerCount)

        return json.toString()
    }

    companion object {

        fun fromPoopMessage(poopMessage: FlaggedMessage, addressee: Addressee, bundle: MessageManager.InsertMessageBundle): MessageManager.InsertMessageBundle {
            var bundle = bundle
            val status = bundle.status

            val uuid = App.toUuid(poopMessage.psessionId)
            val message = AcceptanceMessage(addressee, uuid, poopMessage.isEnabled(), poopMessage.getSequenceId2().toInt())
            // A message to a public addressee is marked RECEIVED_BY_DEVICE, while any other
            // message keeps the bundle's incoming status.
            bundle.status = if (Addressee.isPublic(message.addressee)) Message.Status.RECEIVED_BY_DEVICE else status
            bundle.message = message

            return bundle
        }
    }
}
