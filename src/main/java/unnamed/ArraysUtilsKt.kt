package unnamed

import java.util.Arrays

// Returns a list view backed by this array.
fun <T> Array<out T>.asList(): List<T> {
    return ArrayViews.asList(this)
}

/**
 * Skips the sort call for arrays of zero or one element.
 */
fun <T> Array<T>.sortWith(c: Comparator<in T>) {
    if (size > 1) {
        Arrays.sort(this, c)
    }
}
