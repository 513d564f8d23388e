package unnamed

/**
 * String tests the code calls as StringUtils.x (the commons-lang forms): null counts as empty.
 */
object StringUtils {
    @JvmStatic
    fun isEmpty(s: CharSequence?): Boolean = s == null || s.isEmpty()

    @JvmStatic
    fun isBlank(s: CharSequence?): Boolean = s == null || s.isBlank()

    @JvmStatic
    fun equalsIgnoreCase(a: String?, b: String?, ignoreCase: Boolean = true): Boolean = a.equals(b, ignoreCase)
}
