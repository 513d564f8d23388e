/*
 * Decides whether to show the rate-app dialog from a last-shown timestamp in shared preferences,
 * where 0 means never shown. Before any show is recorded, it falls back to ReviewReminderTrigger.
 */
package unnamed

import com.belberix.App

object RateAppTimer {
    private val lastRateShowTime: Long
        get() = PrefsHelper.getPrefs(App.context).getLong("rateAppLastShow", 0)

    private fun now(): Long {
        return System.currentTimeMillis()
    }

    private fun setLastRateShowTime(newValue: Long) {
        val editor = PrefsHelper.getPrefs(App.context).edit()
        editor.putLong("rateAppLastShow", newValue)
        editor.apply()
    }

    fun recordRateShown() {
        ReviewReminderTrigger.markDismissed()
        setLastRateShowTime(now())
    }

    val shouldShowRateDialog: Boolean
        get() {
            val showTime = lastRateShowTime
            return if (showTime != 0L) {
                // 30 days since the last show
                now() > showTime + 2592000000L

            } else {
                if (ReviewReminderTrigger.isDismissed) {
                    // Pretend the dialog was shown 15 days ago
                    setLastRateShowTime(now() - 1296000000L)
                    false

                } else {
                    ReviewReminderTrigger.shouldShow()
                }
            }
        }
}
