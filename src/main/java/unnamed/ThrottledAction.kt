/*
 * Limits an action to one run per interval. A call outside the interval runs at once and records
 * the time. Calls inside it are held, and only the latest of them runs when the interval ends.
 * Each burst schedules one delayed callback, which clears the pending slot after running.
 */
package unnamed

import android.os.Handler
import android.os.SystemClock

class ThrottledAction(private val intervalMillis: Long) {

    private var lastActionTime: Long = 0
    private var pendingAction: ResultProvider<Unit>? = null

    fun run2(event: ResultProvider<Unit>) {
        if (isWithinInterval()) {
            if (pendingAction == null) {
                scheduleDeferred()
            }
            // Overwrites any earlier pending event, so only the last call of a burst runs.
            pendingAction = event
        } else {
            recordTime()
            event.produce()
        }
    }

    private fun isWithinInterval(): Boolean {
        return SystemClock.elapsedRealtime() - lastActionTime < intervalMillis
    }

    private fun scheduleDeferred() {
        // Handler() binds to the calling thread's Looper, so run2 must be called on a thread that
        // has one.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                pendingAction?.produce()
                recordTime()
                // Clearing the slot lets the next call inside an interval schedule a new callback.
                pendingAction = null
            }
        }, remainingDelay())
    }

    private fun recordTime() {
        lastActionTime = SystemClock.elapsedRealtime()
    }

    private fun remainingDelay(): Long {
        val now = SystemClock.elapsedRealtime()
        // With a 500 ms interval and a last run 200 ms ago, the callback waits 300 ms; min keeps
        // the wait at or below the interval.
        return Math.min(
            intervalMillis - (now - lastActionTime),
            intervalMillis)
    }
}
