/*
 * Maps between the paired forms he/iw, id/in and yi/ji in either direction, returning any other
 * code unchanged.
 */
package unnamed

object LanguageCodes {
    fun toModernCode(code: String): String = when (code) {
        "he" -> "iw"
        "id" -> "in"
        "yi" -> "ji"
        else -> code
    }

    fun toLegacyCode(code: String): String = when (code) {
        "iw" -> "he"
        "in" -> "id"
        "ji" -> "yi"
        else -> code
    }
}
