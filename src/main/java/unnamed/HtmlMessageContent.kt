/*
 * Holds a titled HTML message whose string form joins the prefix, the trimmed title, the separator
 * and the trimmed content, in that order.
 */
package unnamed

class HtmlMessageContent constructor(
    val title: String,
    val content: String,
    val timestamp: Long
) {

    companion object HtmlUtils {
        /**
         * Both markers are mutable, so reassigning one changes every later toString and parse.
         */
        var HTML_TYPE_PREFIX: String = "HTML_TYPE:"
        var SEPARATOR: String = "\n\n"

        fun getPrefix(): String {
            return HTML_TYPE_PREFIX
        }

        fun getSeparatorValue(): String {
            return SEPARATOR
        }

        fun containsHref(input: String): Boolean {
            return input.contains("href")
        }

        fun hasHtmlPrefix(input: String): Boolean {
            return input.startsWith(getPrefix())
        }

        fun removePrefix(input: String): String {
            return input.removePrefix(getPrefix())
        }

        fun extractHtmlContent(input: String): String {
            // Returns the text between the prefix and the first separator. For toString output
            // "HTML_TYPE:Hi" + SEPARATOR + "Body", this gives "Hi", which is the title.
            var content = input.removePrefix(getPrefix())
            if (content.contains(getSeparatorValue())) {
                content = content.substring(0, content.indexOf(getSeparatorValue()))
            }
            return content
        }

    }

    override fun toString(): String {
        return HTML_TYPE_PREFIX + title.trim() + SEPARATOR + content.trim()
    }
}
