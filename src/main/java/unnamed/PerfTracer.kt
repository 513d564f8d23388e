package unnamed

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

/**
 * Starts a Firebase Performance trace under the given name; the caller stops the returned trace.
 */
object PerfTracer {
    @JvmStatic
    fun startTrace(name: String): Trace {
        val trace = FirebasePerformance.getInstance().newTrace(name)
        trace.start()
        return trace
    }
}
