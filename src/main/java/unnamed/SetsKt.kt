/*
 * Set helpers that return the shared empty set for no elements and a singleton for exactly one.
 */
package unnamed

fun <T> emptySet(): Set<T> = kotlin.collections.emptySet()
fun <T> setOf(vararg elements: T): Set<T> = if (elements.size > 0) elements.toSet() else emptySet()

fun <T> Set<T>.optimizeReadOnlySet(): Set<T> = when (this.size) {
    0 -> emptySet()
    1 -> singletonSet(this.iterator().next())
    else -> this
}
