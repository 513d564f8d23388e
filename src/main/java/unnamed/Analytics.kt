/*
 * Wraps Firebase Analytics in a singleton that sets user properties, logs events and keeps an
 * active-day counter in shared preferences. init must run first to store the FirebaseAnalytics
 * instance. Until then every Firebase call is skipped by the null check, though trackActiveDays
 * still updates its stored counters.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {
    val instance: Analytics get() = this


    private var analytics: FirebaseAnalytics? = null

    fun init(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
    }

    fun trackActiveDays(context: Context) {
        val prefs = PrefsHelper.instance.getPrefs(context)
        val currentActivityTimestamp = System.currentTimeMillis()
        val prevActivityTimestamp = prefs.getLong("PREF_LAST_ACTIVITY_TIMESTAMP_KEY", 0)
        // The stored timestamp changes only inside this branch, so it keeps the moment the counter
        // last advanced, not the latest activity.
        if (DateFormatter.isDifferentDay(prevActivityTimestamp, currentActivityTimestamp)) {
            var activeDays = prefs.getInt("PREF_ACTIVE_DAYS_COUNTER_KEY", 0)
            // found a different day of activity
            activeDays++
            prefs.edit()
                    .putInt("PREF_ACTIVE_DAYS_COUNTER_KEY", activeDays)
                    .putLong("PREF_LAST_ACTIVITY_TIMESTAMP_KEY", currentActivityTimestamp)
                    .apply()

            analytics?.setUserProperty("numberOfActiveDays", activeDays.toString())
        }
    }

    fun trackHighestUserLevel(level: Long) {
        analytics?.setUserProperty("highestUserLevel", level.toString())
    }

    fun logPurchase(itemName: String, itemId: String) {
        val params = Bundle().apply {
            putString("item_name", itemName)
            putString("item_id", itemId)
        }
        val items = Bundle().apply {
            // The single item bundle is sent as a one-element parcelable array under "items",
            // inside the event's own bundle.
            putParcelableArray("items", arrayOf(params))
        }
        analytics?.logEvent("purchase", items)
    }

    fun logEvent(event: String, params: Bundle) {
        analytics?.logEvent(event, params)
    }

}
