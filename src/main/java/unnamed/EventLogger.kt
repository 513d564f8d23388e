/*
 * Declares logging of info messages, named events with JSON data, errors and warnings.
 */
package unnamed

import org.json.JSONObject

interface EventLogger {

    fun logInfo(event: String?, uid: String?)
    fun logEvent(event: String, additionalData: JSONObject, platoId: String, userUuid: String)
    fun logError(error: Throwable, msg: String)
    fun logWarning(warning: String, msg: String)
}
