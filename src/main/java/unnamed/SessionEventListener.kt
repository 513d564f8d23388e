package unnamed

import org.json.JSONObject
import plato.lib.common.UUID

/**
 * Receives the moves the game engine makes in a session, to send them on.
 */
interface SessionEventListener {
    fun onSessionEvent(psession: UUID, move: JSONObject, status: Int)
}
