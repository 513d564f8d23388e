/*
 * Lazily filters another Enumerable: its iterator looks ahead one element and caches it with a
 * three-state marker, so hasNext and next can be called in any order and each source element is
 * tested once.
 */
package unnamed

class FilteredSequence<T>(
        private val sequence: Enumerable<T>,
        private val negate: Boolean,
        private val predicate: (T) -> Boolean
) : Enumerable<T> {

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        val iterator = sequence.iterator()

        // hasNext fills the cache and next empties it back to -1; with source [1,2,3,4], an even
        // test and negate false, the iterator yields 2 then 4.
        private var nextState: Int = -1 // -1 for unknown, 0 for done, 1 for continue
        private var nextItem: T? = null

        private fun calcNext() {
            while (iterator.hasNext()) {
                val item = iterator.next()
                // An item is kept when the predicate result differs from negate, so false keeps
                // matching items.
                if (predicate(item) != negate) {
                    nextItem = item
                    nextState = 1
                    return
                }
            }
            nextState = 0
        }

        override fun next(): T {
            if (nextState == -1)
                calcNext()

            if (nextState == 0)
                throw NoSuchElementException()
            val result = nextItem
            nextItem = null
            nextState = -1

            // The cast is needed because T may be nullable; a null item is told apart from an
            // empty cache by nextState, not by nextItem.
            @Suppress("UNCHECKED_CAST")
            return result as T
        }

        override fun hasNext(): Boolean {
            if (nextState == -1)
                calcNext()
            return nextState == 1
        }
    }
}
