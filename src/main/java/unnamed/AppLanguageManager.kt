package unnamed

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.belberix.PlatoApp
import java.util.Locale

object AppLanguageManager {
    val DEVICE_LANGUAGE = LanguageOption("Use device provided language", "device")
    val ARABIC = LanguageOption("العربية", "ar")
    val PERSIAN = LanguageOption("فارسی", "fa")

    /**
     * Order matters: wrapContext applies the first entry whose display name matches, and
     * findLanguageByCode falls back to the first code match. Preferences store the display name,
     * so renaming an entry strands saved choices.
     */
    private val SUPPORTED_LANGUAGES = arrayOf(
        DEVICE_LANGUAGE,
        LanguageOption("English", "en"),
        LanguageOption("Français", "fr"),
        LanguageOption("Español", "es"),
        ARABIC,
        LanguageOption("Deutsche", "de"),
        LanguageOption("Melayu", "ms"),
        LanguageOption("Português (Brasil)", "pt", "Br"),
        LanguageOption("Türk", "tr"),
        LanguageOption("ภาษาไทย", "th"),
        LanguageOption("Tagalog", "fil"),
        LanguageOption("Tiếng Việt", "vi"),
        LanguageOption("Русский", "ru"),
        LanguageOption("Indonesia", "in"),
        LanguageOption("Português", "pt"),
        LanguageOption("Українська", "uk"),
        PERSIAN
    )

    fun getSystemLanguageCode(): String {
        // toLanguageTag is only used from Lollipop on. Below that, the flag stays empty and
        // Locale.language is used instead.
        val flag: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // BCP-47 tag (lang + optional script/region/variant) e.g. "en-US", "zh-Hant-TW"
            val tag = Locale.getDefault().toLanguageTag()

            // Split and drop any trailing empty parts
            val parts = tag.split("-".toRegex()).dropLastWhile { it.isEmpty() }

            // Grab the language portion if it's non-empty
            parts.firstOrNull()?.takeIf { it.isNotEmpty() } ?: ""
        } else {
            ""
        }

        // An empty or leading-dash tag also falls through to Locale.language.
        val languageCode: String = if (!flag.isNullOrEmpty()) {
            flag
        } else {
            Locale.getDefault().language
        }

        // The result is in legacy form, while findLanguageByCode converts codes to modern form
        // before matching.
        return LanguageCodes.toLegacyCode(languageCode)
    }

    fun getSupportedLanguages() = SUPPORTED_LANGUAGES

    /**
     * Saves the language preference and applies the locale of the selected language.
     */
    fun setLanguage(context: Context, selectedInAppLanguage: LanguageOption) {
        saveLanguagePreference(context, selectedInAppLanguage)
        applyLocale(context, selectedInAppLanguage)
    }

    /**
     * Returns a context based on the given context that will return strings corresponding to the given language.
     */
    fun applyLocale(context: Context, n: LanguageOption): Context {
        // "device" is not a real language code, so the device's own locale is resolved instead.
        val locale = if (n == DEVICE_LANGUAGE) DeviceInfo.instance.locale else Locale(n.languageCode, n.regionCode)
        // This changes the process-wide default, which getSystemLanguageCode reads. After a
        // non-device language is applied, it reports that language rather than the device's.
        Locale.setDefault(locale)
        val res = context.resources
        val config = Configuration(res.configuration)

        var localizedContext: Context = context
        // From N on, the passed context is untouched and only the returned one is localized. Below
        // N, the given context's resources are changed in place and the same context is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale)
            localizedContext = context.createConfigurationContext(config)
        }
        else {
            config.locale = locale
            config.setLayoutDirection(locale)
            res.updateConfiguration(config, res.displayMetrics)
        }
        return localizedContext
    }

    /**
     * Saves the language preference.
     */
    fun saveLanguagePreference(context: Context, n: LanguageOption) {
        val editor = PrefsHelper.instance.getPrefs(context).edit()
        // Stores the display name, not the code; isLanguageSelected and wrapContext match on it.
        editor.putString("SELECTED_LANGUAGE_PREF_KEY", n.language)
        editor.apply()
    }

    fun applyMenaDefaultLanguage(context: Context) {
        if (!PlatoApp.isMenaBuild()) {
            return
        }

        val prefs = PrefsHelper.instance.getPrefs(context)
        // This flag makes the default run once, so a later user choice is never overridden.
        if (prefs.getBoolean("MENA_DEFAULT_LANGUAGE_SET_FLAG", false)) {
            return
        }

        // If the system is already Arabic, the preference is left at the device default.
        if (getSystemLanguageCode() != ARABIC.languageCode) {
            saveLanguagePreference(context, ARABIC)
        }

        // Set even when nothing was saved, so the check is not repeated.
        prefs.edit().putBoolean("MENA_DEFAULT_LANGUAGE_SET_FLAG", true).apply()
    }

    /**
     * Returns true if the given language is currently selected, false otherwise.
     */
    fun isLanguageSelected(context: Context, inAppLanguage: LanguageOption): Boolean {
        val selected = PrefsHelper.instance.getPrefs(context).getString("SELECTED_LANGUAGE_PREF_KEY", DEVICE_LANGUAGE.language)
        return selected == inAppLanguage.language
    }

    /**
     * Finds a supported language matching the given language code.
     * The code is converted to its modern form before matching.
     * If multiple languages share the same base code (e.g., both "pt" and "pt-Br"),
     * returns the one without a region code.
     * Returns null if no language matches the given code.
     */
    fun findLanguageByCode(code: String): LanguageOption? {
        val modernCode = LanguageCodes.toModernCode(code)
        val matchingLanguages = SUPPORTED_LANGUAGES.filter { it.languageCode == modernCode }

        return when {
            matchingLanguages.isEmpty() -> null
            matchingLanguages.size == 1 -> matchingLanguages.first()
            else -> matchingLanguages.find { it.regionCode.isNullOrEmpty() } ?: matchingLanguages.first()
        }
    }

    /**
     * Returns a version of the given context that uses the selected in-app language.
     */
    fun wrapContext(context: Context): Context {
        // Runs before the preference is read, so the first MENA launch already picks up Arabic.
        applyMenaDefaultLanguage(context)

        val selectedInAppLanguageName = PrefsHelper.instance.getPrefs(context).getString("SELECTED_LANGUAGE_PREF_KEY", DEVICE_LANGUAGE.language)
        if (selectedInAppLanguageName == DEVICE_LANGUAGE.language) {
            return context
        }

        for (n in SUPPORTED_LANGUAGES) {
            if (n.language == selectedInAppLanguageName) {
                return applyLocale(context, n)
            }
        }

        // An unknown stored name leaves the context unlocalized.
        ExceptionUtils.reportError("Couldn't find selected language. Stored value: ${selectedInAppLanguageName}")
        return context
    }
}
