package unnamed

/** Appends character sequence given by [valueOf] function for the [value] to this character sequence.
 * In case of [value] is a [Char] an optimized appending variant is invoked.
 */
fun <T> Appendable.appendElement(value: T, valueOf: ((T) -> CharSequence)?) {
    // A supplied valueOf wins over the type checks. A null value is appended through the
    // CharSequence overload.
    when {
        valueOf != null -> append(valueOf(value))
        value == null || value is CharSequence -> append(value as CharSequence?)
        value is Char -> append(value)
        else -> append(value.toString())
    }
}
