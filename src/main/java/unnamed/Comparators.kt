package unnamed

import java.util.Comparator

/** Returns comparator created by array of prioritized selectors */
fun <T> compareBy(vararg selectors: Selector<in T, out Comparable<*>?>): Comparator<T> {
    // At least one selector is required, or require throws IllegalArgumentException.
    require(!selectors.isEmpty())
    return Comparator { a, b -> compareWithSelectors(a, b, selectors) }
}

/** Function for compare used in comparators */
fun <T> compareWithSelectors(a: T, b: T, selectors: Array<out Selector<in T, out Comparable<*>?>>): Int {
    for (selector in selectors) {
        // Selectors are tried in order and the first one that differs decides. A null value sorts
        // before any non-null value.
        val result = compareNullsFirst(selector.select(a), selector.select(b))
        if (result != 0) return result
    }
    return 0
}

/** Function for comparisons of two comparable objects */
@Suppress("UNCHECKED_CAST")
fun <T : Comparable<*>> compareNullsFirst(a: T?, b: T?): Int
        = if (a === b) 0 else if (a == null) -1 else if(b == null) 1 else (a as Comparable<Any>).compareTo(b)
