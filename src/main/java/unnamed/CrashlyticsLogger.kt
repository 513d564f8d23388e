/*
 * Forwards logging calls to Firebase Crashlytics. A non-null user id becomes the Crashlytics user
 * id, warnings and events become log lines, and errors are logged and then recorded as exceptions.
 */
package unnamed

import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

class CrashlyticsLogger : EventLogger {
    override fun logInfo(userId: String?, extra: String?) {
        userId?.let {
            FirebaseCrashlytics.getInstance().setUserId(userId)
        }
    }

    override fun logWarning(message: String, level: String) {
        FirebaseCrashlytics.getInstance().log(level + ": " + message)
    }

    override fun logError(throwable: Throwable, message: String) {
        FirebaseCrashlytics.getInstance().log(message)
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    override fun logEvent(subComponent: String, data: JSONObject, level: String, message: String) {
        logWarning(message, level)
        // Each key adds one line, such as "x: 1", after the "level: message" line, using the value
        // that JsonUtil.get returns.
        for (k in data.keys()) {
            FirebaseCrashlytics.getInstance().log(k + ": " + JsonUtil.get(data, k))
        }
    }
}
