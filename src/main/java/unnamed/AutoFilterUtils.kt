package unnamed

object AutoFilterUtils {
    /**
     * The words of the input: runs of non-whitespace. A null input has none.
     */
    fun tokenize(input: String?): List<String> {
        return input?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: emptyList()
    }
}
