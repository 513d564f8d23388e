package unnamed

/**
 * Texts from the official account may carry HTML markup (styles, images, links). parse() gives
 * the HTML that Util.fromHtmlTrimmed renders; the text's own line breaks are kept.
 */
object OfficialMessageFormat {
    private val TAG = Regex("<[a-zA-Z/][^>]*>")
    private val LINK = Regex("<a\\s[^>]*href", RegexOption.IGNORE_CASE)

    fun hasMarkup(text: String?): Boolean = text != null && TAG.containsMatchIn(text)

    fun parse(text: String?): String? = text?.replace("\n", "<br>")

    fun hasLinks(text: String?): Boolean = text != null && LINK.containsMatchIn(text)
}
