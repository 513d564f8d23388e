package unnamed

/**
 * An in-app language choice of AppLanguageManager: the name shown (and stored in preferences),
 * its language code and an optional region code.
 */
class LanguageOption(val language: String, val languageCode: String, val regionCode: String = "")
