/*
 * Value holder for a language's display name, region and language code.
 */
package unnamed

data class PreferredLanguage(

        val displayedName: String,

        val region: String,

        val languageCode: String

)
