/*
 * Sends logger calls to AppLogger under the tag LogcatEventLogger, choosing info or error output
 * by level.
 */
package unnamed

import android.text.TextUtils
import org.json.JSONObject

/**
 * Event logger that writes to logcat.
 */
class LogcatEventLogger: EventLogger {
    override fun logInfo(uid: String?, username: String?) {
        AppLogger.logInfo("Set user. uid: " + uid + "; username: " + username, "LogcatEventLogger")
    }

    override fun logWarning(message: String, level: String) {
        // Info only for a non-empty level that StringUtils.equalsIgnoreCase does not match to
        // fatal or error; so "warn" logs as info, while an empty level logs as error.
        if (!TextUtils.isEmpty(level) &&
            !StringUtils.equalsIgnoreCase("fatal", level, true) &&
            !StringUtils.equalsIgnoreCase("error", level, true)) {
            AppLogger.logInfo(message, "LogcatEventLogger")
        } else {
            AppLogger.logErrorTagged(message, "LogcatEventLogger")
        }
    }

    override fun logError(throwable: Throwable, message: String) {
        AppLogger.logErrorTagged(message, "LogcatEventLogger")
        AppLogger.logThrowable(throwable)
    }

    override fun logEvent(subComponent: String, data: JSONObject, level: String, message: String) {
        // Joins subComponent, message and the JSON into one line, routed by level.
        logWarning(subComponent + ": " + message + " " + data.toString(), level)
    }

    companion object
}
