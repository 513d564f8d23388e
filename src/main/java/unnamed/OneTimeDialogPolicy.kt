/*
 * Decides from counters kept in shared preferences whether a dialog should appear. Subclasses
 * supply the keys and limits, shouldShow counts each call, and markDismissed turns the dialog off.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.belberix.App

abstract class OneTimeDialogPolicy {

    protected abstract val counterKey: String

    protected abstract val dismissedKey: String

    protected abstract val threshold: Int

    protected abstract val maxShows: Int

    open fun shouldShow(): Boolean {

        if (isDismissed)
            return false

        // An unset counter reads as maxShows, and each call stores the incremented value, so the
        // dialog shows once that value reaches threshold.
        var attempt = preferences.getInt(counterKey, maxShows)
        ++attempt
        preferences.edit().putInt(counterKey, attempt).apply()

        return attempt >= threshold

    }

    fun markDismissed() {
        preferences.edit().putBoolean(dismissedKey, true).apply()
    }

    val isDismissed: Boolean
        get() = preferences.getBoolean(dismissedKey, false)

    companion object {

        // Every subclass shares this one file, so their keys must differ.
        private val preferences: SharedPreferences
            get() = App.context.getSharedPreferences("OneTimeDialogKey", Context.MODE_PRIVATE)

    }
}
