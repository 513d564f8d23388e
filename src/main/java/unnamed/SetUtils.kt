/*
 * Wraps one element in an immutable, single-element set.
 */
package unnamed

import java.util.Collections

fun <T> singletonSet(element: T): Set<T> {
    return Collections.singleton(element)
}
