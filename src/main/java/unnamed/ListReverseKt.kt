package unnamed

import java.util.Collections

/**
 * In-place reverses a list.
 */
fun <T> MutableList<T>.reverseInPlace() {
    // Mutates the receiver; no new list is created.
    Collections.reverse(this)
}
