package unnamed

/**
 * The profanity pattern ProfanityListLoader fetches and caches, with the version (ETag) it came
 * under. filter masks each match with asterisks; with no pattern yet the text comes back unchanged.
 */
class ProfanityFilter {
    var defaultVersion: String = ""
        private set
    var pattern: String = ""
        private set
    private var regex: Regex? = null

    fun update(version: String, pattern: String) {
        defaultVersion = version
        this.pattern = pattern
        regex = if (pattern.isEmpty()) null else Regex(pattern)
    }

    fun filter(text: String): String = regex?.replace(text) { "*".repeat(it.value.length) } ?: text
}
