package unnamed

import android.util.LruCache
import com.belberix.network.NetworkUtils
import com.belberix.utils.DeveloperTools
import org.json.JSONObject

object LogDispatcher : EventLogger {
    val instance: LogDispatcher get() = this

    /**
     * Holds the last log time for up to 100 messages. An evicted message can be logged again
     * before ten minutes pass.
     */
    private val loggingThrottleCache = LruCache<String, Long>(100)
    private val loggers = listOf<EventLogger>(LoggerAdapter(), CrashlyticsLogger(), LogcatEventLogger())

    /**
     * Info logs bypass throttling, and every logger receives them.
     */
    override fun logInfo(subComponent: String?, message: String?) {
        for (logger in loggers) {
            logger.logInfo(subComponent, message)
        }
    }

    override fun logWarning(message: String, level: String) {
        if (shouldLog(message, level)) {
            for (logger in loggers) {
                logger.logWarning(message, level)
            }
        }
    }

    private fun shouldLog(message: String, level: String): Boolean {
        val now = System.currentTimeMillis()

        // Outside developer mode the same message is logged at most once every ten minutes;
        // "info" messages also need the network and session checks to pass
        val lastOccurrence = loggingThrottleCache[message] ?: 0L
        // 10 * 60 * 1000 = 600000 ms. A message never seen reads as 0, so it is never similar.
        val isSimilarEvent = now - lastOccurrence < 10 * 60 * 1000
        // Any level other than "info", ignoring case, counts as an error and skips the network and
        // session checks.
        val isError = !"info".equals(level, ignoreCase = true)

        if (DeveloperTools.instance.isDev || (!isSimilarEvent && (isError || (isNetworkAvailable() && isSessionActive())))) {
            // The timestamp only moves when a message is let through, so suppressed repeats do not
            // extend the window. For example, if logged at 0, a repeat at 9 minutes is dropped and
            // one at 10 minutes passes. Developer mode still updates the timestamp.
            loggingThrottleCache.put(message, now)
            return true
        }

        return false
    }

    override fun logError(throwable: Throwable, message: String) {
        if (shouldLog(message, "error")) {
            for (logger in loggers) {
                logger.logError(throwable, message)
            }
        }
    }

    private fun isSessionActive(): Boolean {
        // True only when DeviceInfo reports isBatteryReady.
        return DeviceInfo.instance.isBatteryReady
    }

    /**
     * Returns if a network is available
     */
    private fun isNetworkAvailable(): Boolean {
        // Only Wi-Fi counts, so "info" messages are dropped on other connections.
        return NetworkUtils.instance.wifiConnected
    }

    /**
     * Logs an error; if requested, only LoggerAdapter and LogcatEventLogger get it, the latter marked
     * as Kibana only, else it goes to all loggers
     */
    fun logErrorWithKibana(throwable: Throwable, message: String, withKibana: Boolean) {
        if (withKibana) {
            // Throttled on the unprefixed message, so it shares its window with logError.
            // CrashlyticsLogger never receives it.
            if (shouldLog(message, "error")) {
                for (logger in loggers) {
                    if (logger is LoggerAdapter) {
                        logger.logError(throwable, message)
                    }
                    if (logger is LogcatEventLogger) {
                        logger.logError(throwable, "KIBANA ONLY: $message")
                    }
                }
            }
        } else {
            logError(throwable, message)
        }
    }

    override fun logEvent(subComponent: String, data: JSONObject, level: String, message: String) {
        if (shouldLog(message, level)) {
            for (logger in loggers) {
                logger.logEvent(subComponent, data, level, message)
            }
        }
    }

    /**
     * Logs an event; if requested, only LoggerAdapter and LogcatEventLogger get it, the latter marked
     * as Kibana only, else it goes to all loggers
     */
    fun logEventWithKibana(subComponent: String, data: JSONObject, level: String, message: String, withKibana: Boolean) {
        if (withKibana) {
            if (shouldLog(message, level)) {
                for (logger in loggers) {
                    if (logger is LoggerAdapter) {
                        logger.logEvent(subComponent, data, level, message)
                    }
                    if (logger is LogcatEventLogger) {
                        logger.logEvent(subComponent, data, level, "KIBANA ONLY: $message")
                    }
                }
            }
        } else {
            logEvent(subComponent, data, level, message)
        }
    }

    /**
     * Returns the throttled entries
     */
    fun getThrottledEntries(): List<String> {
        val throttledEntries = ArrayList<String>()
        // snapshot is a copy, so concurrent puts do not affect iteration. Lists every cached
        // message, including ones whose ten minutes have passed, formatted as "[time -> message]".
        for ((key, value) in loggingThrottleCache.snapshot()) {
            var entry = "["
            entry += DateFormatter.instance.formatReportTimestamp(value)
            entry += " -> " + key
            entry += "]"
            throttledEntries.add(entry)
        }

        return throttledEntries
    }
}
