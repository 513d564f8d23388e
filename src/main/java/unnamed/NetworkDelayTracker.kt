/*
 * Measures elapsed realtime between startTracking and logDelay and logs it as an event for the tag
 * with the threshold; the one-argument constructor passes -1 as the threshold.
 */
package unnamed

import android.os.SystemClock

class NetworkDelayTracker(
        private val tag: String,
        private val threshold: Long
) {

    private var startTime: Long = 0

    private fun now(): Long {
        return SystemClock.elapsedRealtime()
    }

    constructor(tag: String) : this(tag, -1)

    fun startTracking() {
        startTime = now()
    }

    fun logDelay() {
        // A zero start time means startTracking was never called, so an error is reported and
        // nothing is logged.
        if (startTime == 0L) {
            ExceptionUtils.reportError("Sent time is zero for $tag. Do you forget to call startTracking()?")
            return
        }

        val diff = now() - startTime
        EventTracker.logEventWithValue("Network delay for command $tag", diff, threshold)
    }
}
