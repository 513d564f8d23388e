/*
 * Implements EventLogger by forwarding each call straight to ReportPoster.
 */
package unnamed

import org.json.JSONObject

internal class LoggerAdapter : EventLogger {

    override fun logInfo(description: String?, level: String?) {
        // The level argument is dropped here, so only the description reaches
        // ReportPoster.postInfo.
        ReportPoster.postInfo(description)
    }

    override fun logWarning(message: String, level: String) {
        ReportPoster.postMessage(message, level)
    }

    override fun logError(throwable: Throwable, message: String) {
        ReportPoster.postError(throwable, message)
    }

    override fun logEvent(subComponent: String, data: JSONObject, level: String, message: String) {
        ReportPoster.postEvent(subComponent, data, level, message)
    }
}
