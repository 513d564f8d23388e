/*
 * Times operations in memory and reports the results through AppLogger. Start times sit in a
 * HashMap under the key from buildKey, so a second start on the same key replaces the first.
 */
package unnamed

import java.util.HashMap

/**
 * logTimer starts a timer, logTimerWithValue finishes it and logEvent cancels it. All are keyed by
 * MetricsSink.buildKey(tag, id).
 */
class LogcatPerformanceLogger : MetricsSink {
    /**
     * Holds start times in milliseconds; an entry leaves only on cancel or finish.
     */
    private val timers = HashMap<String, Long>()

    companion object {
        private const val TAG = "LogcatPerformanceLogger"
    }

    override fun logEvent(tag: String, id: Long) {
        val signature = MetricsSink.buildKey(tag, id)
        timers.remove(signature)
        AppLogger.logInfo("Cancel $signature ", TAG)
    }

    override fun logTimer(tag :String, id: Long) {
        val signature = MetricsSink.buildKey(tag, id)
        timers[signature] = System.currentTimeMillis()
        AppLogger.logInfo("Start $signature ", TAG)
    }

    override fun logEventWithValue(tag :String, id: Long, value: Long) {
        // Logs id as milliseconds and value as bytes, and leaves timers untouched.
        AppLogger.logInfo("Report results for $tag: $id ms, $value bytes", TAG)
    }

    override fun logTimerWithValue(tag: String, id: Long, value: Long) {
        val signature = MetricsSink.buildKey(tag, id)
        val startTime = timers.remove(signature)
        // A finish with no matching start, or one after a cancel, logs nothing. For example, a
        // start at 1000 and a finish at 1250 log 250 ms.
        if (startTime != null) {
            val timeSpent = System.currentTimeMillis() - startTime
            AppLogger.logInfo("Finish $signature: $timeSpent ms, $value bytes", TAG)
        }
    }

}
