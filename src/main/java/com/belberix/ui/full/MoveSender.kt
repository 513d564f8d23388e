/*
 * Sends each session event's move JSON through Network with its session and status, attaching a
 * timed trace keyed by the JSON's string length.
 */
package com.belberix.ui.full

import com.belberix.network.Network
import org.json.JSONObject
import plato.lib.common.UUID
import unnamed.SessionEventListener

class MoveSender : SessionEventListener {
    override fun onSessionEvent(psession: UUID, move: JSONObject, status: Int) {
        val callback = Network.Request.Callback()
        callback.withTimedTrace("sendMoveMessageSonic", move.toString().length)

        Network.sendJsonPayload(psession, move, status, -1, callback)
    }
}
