/*
 * Names an app language; locale joins the language and region codes.
 */
package unnamed

data class InAppLanguage(
    val displayedName: String,
    val languageCode: String,
    val regionCode: String = ""
) {

    val locale: String
        get() = languageCode + regionCode

}
