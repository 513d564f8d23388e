package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.belberix.App

/**
 * Flags kept in SharedPreferences that route the current user's data through preferences:
 * LocalData.loadMeIfNeeded and saveMeToPreferences consult them. Both are off until stored as on.
 */
object PreferencesFlag {
    private fun getPrefs(): SharedPreferences =
        App.context.getSharedPreferences("PreferencesFlag", Context.MODE_PRIVATE)

    @JvmStatic
    fun shouldReadFromPreferences(): Boolean = getPrefs().getBoolean("readFromPreferences", false)

    @JvmStatic
    fun shouldWriteToPreferences(): Boolean = getPrefs().getBoolean("writeToPreferences", false)
}
