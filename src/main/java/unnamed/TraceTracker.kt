/*
 * Times events with Firebase Performance traces keyed by tag and id: logTimer starts a trace,
 * logTimerWithValue stops and discards it, and logEvent discards it without stopping it. Passed
 * values are ignored.
 */
package unnamed

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import java.util.HashMap

class TraceTracker : MetricsSink {
    private val traces = HashMap<String, Trace>()

    override fun logEvent(tag: String, id: Long) {
        traces.remove(MetricsSink.buildKey(tag, id))
    }

    override fun logEventWithValue(tag: String, id: Long, value: Long) {}

    override fun logTimer(tag: String, id: Long) {
        val theTrace = FirebasePerformance.getInstance().newTrace(tag)
        theTrace.start()

        // A second timer with the same tag and id replaces the earlier trace under that key.
        traces[MetricsSink.buildKey(tag, id)] = theTrace
    }

    override fun logTimerWithValue(tag: String, id: Long, value: Long) {
        traces.remove(MetricsSink.buildKey(tag, id))?.stop()
    }
}
