/*
 * Contract for logging named events and timers with one or two values.
 */
package unnamed

interface MetricsSink {
    fun logEventWithValue(tag: String, v1: Long, v2: Long)
    fun logEvent(tag: String, v1: Long)
    fun logTimerWithValue(timerName: String, v1: Long, v2: Long)
    fun logTimer(timerName: String, v1: Long)

    companion object {
        // Plain concatenation: "open" and 3 give "open3".
        fun buildKey(tag: String, v1: Long): String {
            return tag + v1
        }
    }
}
