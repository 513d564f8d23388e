/*
 * Callback contract for a connection: opening, status and code results with optional messages, raw
 * packets with their JSON origin, JSON messages and requests, and acks.
 */
package unnamed

import org.json.JSONException
import org.json.JSONObject

interface ResponseCallback {
    fun onOpen()
    fun onStatus(code: Int)
    fun onStatusMessage(code: Int, message: String)
    fun onPacket(originType: Int, originalData: JSONObject, data: ByteArray?)
    @Throws(JSONException::class)
    fun onJsonMessage(data: JSONObject)
    fun onCode(code: Int)
    fun onCodeMessage(code: Int, message: String)
    fun onJsonRequest(json: JSONObject)
    fun onAck(sn: Int)
}
