/*
 * Checks whether a string splits, via AutoFilterUtils.tokenize, into at least minLength tokens.
 */
package unnamed

internal class MinLengthChecker(private val minLength: Int) {

    fun isLongEnough(input: String): Boolean {
        return countItems(input) >= minLength
    }

    private fun countItems(input: String?): Int {
        return AutoFilterUtils.tokenize(input).size
    }
}
