/*
 * Holds the selectable app languages and the user's choice, keyed by region code in shared
 * preferences. saveRegion writes the choice and isSelected compares a language's region with it.
 * getSelectedLanguage resolves the current language in this order: the stored region, then the
 * system language code, then a build-dependent default. The first system-language match is saved,
 * so later calls take the stored-region path.
 */
package unnamed

import android.content.Context
import com.belberix.PlatoApp

object LanguageRegistry {
    /**
     * Returns the object itself for callers that expect an instance accessor.
     */
    val instance: LanguageRegistry get() = this

    val english = PreferredLanguage("English", "US", "en")

    val arabic = PreferredLanguage(
        "\u0627\u0644\u0639\u064e\u0631\u064e\u0628\u0650\u064a\u064e\u0651\u0629",
        "SA",
        "ar"
    )

    /**
     * MENA builds default to Arabic, and all other builds to English.
     */
    val defaultLanguage: PreferredLanguage =
        if (PlatoApp.isMenaBuild()) {
            arabic
        } else {
            english
        }

    /**
     * Regions are unique in this list, but "pt" appears twice, so lookups by language code return
     * the Brazil entry.
     */
    val languages = arrayOf(
        english,
        PreferredLanguage("Fran\u00e7ais", "FR", "fr"),
        PreferredLanguage("Espa\u00f1ol", "ES", "es"),
        arabic,
        PreferredLanguage("Deutsche", "DE", "de"),
        PreferredLanguage("Melayu", "MY", "ms"),
        PreferredLanguage("Italienisch", "IT", "it"),
        PreferredLanguage("Portugu\u00eas (Brasil)", "BR", "pt"),
        PreferredLanguage("T\u00fcrk", "TR", "tr"),
        PreferredLanguage("\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22", "TH", "th"),
        PreferredLanguage("Tagalog", "PH", "fil"),
        PreferredLanguage("Ti\u1ebfng Vi\u1ec7t", "VN", "vi"),
        PreferredLanguage("Nederlands", "NL", "nl"),
        PreferredLanguage("P\u0443\u0441\u0441\u043a\u0438\u0439", "RU", "ru"),
        PreferredLanguage("Polskie", "PL", "pl"),
        PreferredLanguage("Indonesian", "ID", "id"),
        PreferredLanguage("Portugu\u00eas", "PT", "pt"),
        PreferredLanguage("Dansk", "DA", "da"),
        PreferredLanguage("Suomalainen", "FI", "fi"),
        PreferredLanguage("\ud55c\uad6d\uc5b4", "KO", "ko"),
        PreferredLanguage("Norsk", "NO", "nb"),
        PreferredLanguage("Rom\u00e2n\u0103", "RO", "ro"),
        PreferredLanguage("Sloven\u0161\u010dina", "SL", "sl"),
        PreferredLanguage("Svenska", "SV", "sv")
    )

    /**
     * Uses the same preference key as isSelected and getSelectedLanguage.
     */
    fun saveRegion(
        context: Context,
        region: String
    ) {
        PrefsHelper.instance
            .getPrefs(context)
            .edit()
            .putString("PREFERRED_LANGUAGE_REGION_KEY", region)
            .apply()
    }

    fun isSelected(
        context: Context,
        preferredLanguage: PreferredLanguage
    ): Boolean {
        // With nothing stored, this compares against the default region and does not consult the
        // system language. E.g. with a French system and no stored region on a non-MENA build,
        // English counts as selected until getSelectedLanguage saves FR.
        val selectedRegion = PrefsHelper.instance.getPrefs(context)
            .getString("PREFERRED_LANGUAGE_REGION_KEY", defaultLanguage.region) ?: defaultLanguage.region
        return preferredLanguage.region == selectedRegion
    }

    fun getSelectedLanguage(context: Context): PreferredLanguage {
        // A stored region that matches no entry falls through to the system-language check.
        PrefsHelper.instance.getPrefs(context)
            .getString("PREFERRED_LANGUAGE_REGION_KEY", null)?.let { region ->
                languages.firstOrNull { it.region == region }?.let { return it }
            }
        // Check system language
        val systemLanguageCode = AppLanguageManager.getSystemLanguageCode()

        languages.firstOrNull { it.languageCode == systemLanguageCode }?.let { language ->

            // Update preferred language
            saveRegion(context, language.region)

            return language
        }
        return defaultLanguage
    }

    fun findLanguage(code: String): PreferredLanguage? =
        languages.firstOrNull { it.languageCode == code }
}
