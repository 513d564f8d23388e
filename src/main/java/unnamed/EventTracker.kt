/*
 * Fans metric calls out to three sinks in list order. Plain logEvent and logTimer always forward.
 * The WithValue variants first pass shouldLog, which needs the tag to be monitored per
 * RemoteConfigManager and, unless DeveloperTools reports isDev, needs 30 s since the tag last
 * passed, Wi-Fi and a ready battery. Pass times sit in a 100-entry LRU keyed by tag.
 */
package unnamed

import android.os.SystemClock
import android.util.LruCache
import com.belberix.network.NetworkUtils
import com.belberix.utils.DeveloperTools

object EventTracker : MetricsSink {
    private const val MIN_LOG_INTERVAL_MS = 30000L

    private val trackers: MutableList<MetricsSink> = mutableListOf(
        TagTimer(), TraceTracker(), LogcatPerformanceLogger())
    private val lastSent = LruCache<String, Long>(100)

    override fun logEvent(tag: String, value: Long) {
        for (t in trackers) {
            t.logEvent(tag, value)
        }
    }

    override fun logTimer(tag: String, milliseconds: Long) {
        for (t in trackers) {
            t.logTimer(tag, milliseconds)
        }
    }

    /**
     * Passes -1 as the extra value, so a throttled call still goes out as a plain logEvent.
     */
    fun logTimerThrottled(tag: String, milliseconds: Long) {
        logTimerWithValue(tag, milliseconds, -1L)
    }

    override fun logEventWithValue(tag: String, value: Long, extraValue: Long) {
        if (shouldLog(tag)) {
            for (t in trackers) {
                t.logEventWithValue(tag, value, extraValue)
            }
        }
    }

    override fun logTimerWithValue(tag: String, milliseconds: Long, extraValue: Long) {
        if (shouldLog(tag)) {
            for (t in trackers) {
                t.logTimerWithValue(tag, milliseconds, extraValue)
            }
        } else {
            // A throttled timer degrades to an event carrying the milliseconds, whereas
            // logEventWithValue drops throttled calls entirely.
            logEvent(tag, milliseconds)
        }
    }

    /**
     * Check the time since the last time we logged this event
     */
    private fun shouldLog(tag: String): Boolean {
        if (!RemoteConfigManager.isNetworkDelayMonitored(tag)) {
            return false
        }
        val now = SystemClock.elapsedRealtime()
        val lastSentTime: Long? = lastSent[tag]
        // A tag with no entry, whether never sent or evicted, counts from 0, so its elapsed time
        // equals elapsedRealtime. For example, last 80000 and now 100000 gives 20000, which is
        // under 30000 and so throttled.
        val timeSinceLogged = now - (if (lastSentTime == null) 0L else lastSentTime)
        val notTimeToTrackAgain = timeSinceLogged < MIN_LOG_INTERVAL_MS

        if (!DeveloperTools.instance!!.isDev && (notTimeToTrackAgain || !isNetworkOk() || !isReady())) {
            return false
        }
        lastSent.put(tag, now)
        return true
    }

    private fun isNetworkOk(): Boolean {
        return NetworkUtils.instance!!.wifiConnected
    }

    private fun isReady(): Boolean {
        return DeviceInfo.instance!!.isBatteryReady
    }
}
