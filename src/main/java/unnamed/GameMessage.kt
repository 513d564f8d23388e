package unnamed

import android.content.res.Resources
import com.belberix.App
import com.belberix.addressee.Addressee
import com.belberix.messages.Message
import plato.lib.common.UUID

/**
 * A message about one game session (invitation, acceptance, move, match made, stats). Stored one
 * row per session id (t0 column c); its payload (column d) is toJson().
 */
abstract class GameMessage(addressee: Addressee, val sessionId: UUID) : Message(addressee) {

    var session: App.PSession? = null

    /** The names the conversation list and notifications use for sessionId and session. */
    val pSessionId: UUID
        get() = sessionId

    val pSession: App.PSession?
        get() = session

    /** Takes the session when it is this message's own; true when it was taken. */
    fun updatePSession(pSession: App.PSession): Boolean {
        if (pSession.sessionId != sessionId) return false
        session = pSession
        return true
    }

    open val isAccepted: Boolean
        get() = false

    open val isAcceptedForDisplay: Boolean
        get() = false

    open fun toDisplayText(resources: Resources): String = ""

    override fun describe(resources: Resources): String? = toDisplayText(resources)

    open fun toJson(): String? = null

    override fun getPreviewText(): String? = toJson()
}
