/*
 * Helpers that size iterables and pick what to probe during set operations, hashing a receiver
 * only when lookups in it would scan.
 */
package unnamed

public fun <T> Iterable<T>.collectionSizeOrDefault(default: Int): Int = if (this is Collection<*>) this.size else default

internal val <T> Collection<T>.isLargeArrayList: Boolean
    get() = size > 2 && this is ArrayList<*>

internal fun <T> Iterable<T>.convertToSetForSetOperationWith(source: Iterable<T>): Collection<T> = when (this) {
    is Set -> this
    is Collection -> when {
        source is Collection && source.size < 2 -> this
        // For example, an ArrayList of 3 against a 5-element source becomes a hash set.
        isLargeArrayList -> toHashSet(this)
        else -> this
    }
    else -> toHashSet(this)
}
