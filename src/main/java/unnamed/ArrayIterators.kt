/*
 * Wraps an array in an ArrayIterator that walks its elements.
 */
package unnamed

fun <T> iterator(array: Array<T>): Iterator<T> {
    return ArrayIterator(array)
}
