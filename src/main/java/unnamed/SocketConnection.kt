/*
 * Wraps one AndroidAsync WebSocket that exchanges JSON objects tagged by an integer type field
 * "t". connect opens the socket, marks it connected and installs a text callback. That callback
 * parses each frame on App.mainHandler and routes it by type to a private handler, which forwards
 * fields to the listener. Outgoing messages are turned into bytes and written only while connected
 * is true. disconnect resets connected along with the socket and listener, so later sends and
 * incoming dispatches do nothing.
 */
package unnamed

import com.belberix.App
import com.koushikdutta.async.callback.CompletedCallback
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.WebSocket
import org.json.JSONObject

internal class SocketConnection(private var listener: ResponseCallback?) {
    private var socket: WebSocket? = null
    private var connected = false

    private fun handleReply(data: JSONObject) {
        // Missing fields fall back to status -1 and an empty object, so the listener receives "{}"
        // rather than null when "d" is absent.
        listener?.onStatusMessage(data.optInt("s", -1), (data.optJSONObject("d") ?: JSONObject()).toString())
    }

    private fun handleErrorReply(data: JSONObject) {
        listener?.onStatus(data.optInt("s", -1))
    }

    private fun handleEvent(data: JSONObject) {
        listener?.onCodeMessage(data.optInt("i", -1), (data.optJSONObject("r") ?: JSONObject()).toString())
    }

    private fun handleFailure(data: JSONObject) {
        listener?.onCode(data.optInt("s", -1))
    }

    private fun handleResultBytes(data: JSONObject) {
        // The "r" object is passed as the bytes of its JSON text, or null when "r" is absent or
        // not an object.
        listener?.onPacket(data.optInt("s", -1), data.optJSONObject("d") ?: JSONObject(), data.optJSONObject("r")?.toString()?.toByteArray())
    }

    private fun handleCancel(data: JSONObject) {
        listener?.onAck(data.optInt("s", -1))
    }

    /**
     * A type 14 message is forwarded whole and answered at once with a type 15 message.
     */
    private fun handleHello(data: JSONObject) {
        listener?.onJsonMessage(data)
        sendPing()
    }

    private fun dispatchData(data: JSONObject) {
        listener?.onJsonRequest(data)
    }

    private fun notifyClosed() {
        listener?.onOpen()
    }

    fun sendMove(move: JSONObject) {
        send(JSONObject(mapOf("t" to 6, "d" to move)))
    }

    private fun sendPing() {
        sendMap(mapOf("t" to 15))
    }

    fun sendHeartbeat() {
        if (connected) {
            socket?.send(JSONObject(mapOf("t" to 1)).toString().toByteArray())
        }
    }

    fun send(msg: JSONObject) {
        if (connected) {
            socket?.send(msg.toString().toByteArray())
        }
    }

    fun sendMap(msg: Map<String, Any>) {
        send(JSONObject(msg))
    }

    fun sendPresence(isOnline: Boolean) {
        if (connected) {
            socket?.send(JSONObject(mapOf("t" to 8, "s" to if (isOnline) 1 else 0)).toString().toByteArray())
        }
    }

    fun sendIdentify(me: String) {
        val data = mutableMapOf<String, Any>("t" to 13)
        // The "u" field is included only for a non-empty id, so an empty one sends just {"t":13}.
        if (me != "") {
            data["u"] = me
        }
        sendMap(data)
    }

    fun connect(url: String, connectedCallback: ResultProvider<Unit>, closeCallback: ResultProvider<Unit>) {
        // Success requires both no exception and a socket. Otherwise closeCallback fires instead
        // of connectedCallback.
        AsyncHttpClient.getDefaultInstance().websocket(url, "ws") { e: Exception?, gy: WebSocket? ->
            if (e == null && gy != null) {
                connected = true
                socket = gy
                gy.stringCallback = WebSocket.StringCallback { s1 ->
                    App.mainHandler.post {
                        val event = JSONObject(s1)
                        when (event.optInt("t", -1)) {
                            0 -> {
                                handleReply(event)
                            }
                            3 -> {
                                handleErrorReply(event)
                            }
                            4 -> {
                                handleFailure(event)
                            }
                            2 -> {
                                handleCancel(event)
                            }
                            5 -> {
                                handleEvent(event)
                            }
                            7 -> {
                                handleResultBytes(event)
                            }
                            14 -> {
                                handleHello(event)
                            }
                            10 -> {
                                dispatchData(event)
                            }
                            9 -> {
                                notifyClosed()
                            }
                            // otherwise unhandled ...
                        }
                    }
                }

                // Runs when the open socket closes. Its exception, if any, is only printed before
                // closeCallback runs.
                gy.closedCallback = CompletedCallback { e1: Exception? ->
                    e1?.printStackTrace()
                    closeCallback.produce()
                }
                connectedCallback.produce()
            } else {
                closeCallback.produce()
            }
        }
    }

    fun disconnect() {
        // Clearing listener and connected after closing makes every later send a no-op and
        // silences frames still queued on the main handler.
        socket?.close()
        socket?.end()
        socket = null
        listener = null
        connected = false
    }
}
