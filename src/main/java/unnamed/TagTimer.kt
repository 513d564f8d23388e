/*
 * Times tagged operations: logTimer stores a start time per key, logEvent discards it, and
 * logTimerWithValue removes it and posts the elapsed time.
 */
package unnamed

import java.util.HashMap

class TagTimer: MetricsSink {

    private val startTimes = HashMap<String, Long>()

    override fun logEvent(tag: String, id: Long) {
        startTimes.remove(MetricsSink.buildKey(tag, id))
    }

    override fun logTimer(tag: String, id: Long) {
        startTimes[MetricsSink.buildKey(tag, id)] = System.currentTimeMillis()
    }

    override fun logEventWithValue(tag: String, id: Long, value: Long) {
        ReportPoster.postEvent(id, "app", tag, value)
    }

    override fun logTimerWithValue(tag: String, id: Long, value: Long) {
        startTimes.remove(MetricsSink.buildKey(tag, id))?.let {
            val elapsed = System.currentTimeMillis() - it
            // Posts only login timings over 500 ms: a start at 1000 and an end at 1700 gives 700
            // and is posted, while exactly 500 is not.
            if (isSlowLogin(tag, elapsed)) {
                ReportPoster.postEvent(elapsed, "app", tag, value)
            }
        }
    }

    private fun isSlowLogin(tag: String, elapsed: Long) =
            tag == "login" && elapsed > 500
}
