/*
 * Reads and writes app settings in the private SharedPreferences file "b", and each getter
 * supplies its own default. It also migrates stored values between schema versions.
 * migratePreferences compares the stored version with the current one, runs migrateIfOld, then
 * records the current version, so each migration step runs once per file. Writes use apply, which
 * updates memory at once and writes to disk in the background.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

object PrefsHelper {
    /**
     * Returns the object itself, giving callers an instance-style accessor.
     */
    val instance: PrefsHelper get() = this


    fun isXpNotificationEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean("platoPrefXpNotification", true)

    fun isFullScreen(context: Context): Boolean =
        getPrefs(context).getBoolean("platoPrefFullScreen", true)

    fun isProfanityFilter(context: Context): Boolean = getPrefs(context)
        .getBoolean("platoPrefProfanityFilter", true)

    /**
     * A null context yields false without touching preferences.
     */
    fun isHideFriendAvatars(context: Context?): Boolean {
        context?.let {
            return getPrefs(it).getBoolean("platoPrefHideFriendAvatars", false)
        }
        return false
    }

    fun isAutoBackupEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean("platoPrefAutoBackup", true)

    fun disableAutoBackup(context: Context) {
        getPrefs(context).edit().putBoolean("platoPrefAutoBackup", false).apply()
    }

    /**
     * This only ever sets the flag to true; nothing in this object clears it.
     */
    fun setRecoverWasSuggested(context: Context) {
        getPrefs(context).edit().putBoolean("platoPrefRecoverWasSuggested", true).apply()
    }

    fun isRecoverWasSuggested(context: Context) =
        getPrefs(context).getBoolean("platoPrefRecoverWasSuggested", false)

    fun migratePreferences(context: Context) {
        val prefs = getPrefs(context)
        // A missing version reads as 0, so a file with no recorded version is treated as needing
        // every migration.
        val prefsVersion = prefs.getInt(PREFERENCES_VERSION_KEY, 0)
        if (prefsVersion == PREFERENCES_CURRENT_VERSION) {
            return
        }
        migrateIfOld(prefsVersion, prefs)
        // This runs after migrateIfOld, so the version is recorded only after the migration calls
        // have been issued.
        markVersionCurrent(prefs)
    }

    fun getPrefs(context: Context): SharedPreferences = context.getSharedPreferences("b", Context.MODE_PRIVATE)

    fun migrateLanguagePref(prefs: SharedPreferences) {
        // A value stored under this key as an English language name is rewritten to the language
        // field of the match. An empty or missing value is left alone.
        val oldLocalePref = prefs.getString(SELECTED_LANGUAGE_PREF_KEY, "")
        if (!oldLocalePref.isNullOrEmpty()) {
            val language = when (oldLocalePref) {
                "Filipino" -> AppLanguageManager.findLanguageByCode("fil")
                "Spanish" -> AppLanguageManager.findLanguageByCode("es")
                "English" -> AppLanguageManager.findLanguageByCode("en")
                "Arabic" -> AppLanguageManager.findLanguageByCode("ar")
                "Russian" -> AppLanguageManager.findLanguageByCode("ru")
                "Ukrainian" -> AppLanguageManager.findLanguageByCode("uk")
                "French" -> AppLanguageManager.findLanguageByCode("fr")
                "Malay" -> AppLanguageManager.findLanguageByCode("ms")
                "Thai" -> AppLanguageManager.findLanguageByCode("th")
                "Portuguese" -> AppLanguageManager.findLanguageByCode("pt")
                "Vietnamese" -> AppLanguageManager.findLanguageByCode("vi")
                "Indonesian" -> AppLanguageManager.findLanguageByCode("in")
                "Device" -> AppLanguageManager.findLanguageByCode("device")
                else -> null
            }
            // Example: "Spanish" looks up code "es" and stores that match's language field. An
            // unrecognized name, or a lookup returning null, removes the key instead.
            if (language != null) {
                prefs.edit().putString(SELECTED_LANGUAGE_PREF_KEY, language.language).apply()
            } else {
                prefs.edit().remove(SELECTED_LANGUAGE_PREF_KEY).apply()
            }
        }
    }

    fun migrateIfOld(version: Int, prefs: SharedPreferences) {
        // Each step is guarded by the version it upgrades from; only version-0 data gets the
        // language migration.
        if (version < 1) {
            migrateLanguagePref(prefs)
        }
    }

    fun markVersionCurrent(prefs: SharedPreferences) {
        prefs.edit().putInt(PREFERENCES_VERSION_KEY, PREFERENCES_CURRENT_VERSION).apply()
    }

    private const val SELECTED_LANGUAGE_PREF_KEY = "SELECTED_LANGUAGE_PREF_KEY"
    private const val PREFERENCES_VERSION_KEY = "PREFERENCES_VERSION_KEY"
    private const val PREFERENCES_CURRENT_VERSION = 1
}
