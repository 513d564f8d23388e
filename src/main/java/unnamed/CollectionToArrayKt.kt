/*
 * Copies a collection into arrays without relying on size staying exact during iteration. Both
 * functions allocate from size and fill from the iterator. They grow the array when more elements
 * arrive and trim or null-terminate it when fewer do.
 */
package unnamed

import java.util.Arrays

private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

@PublishedApi
internal fun Collection<*>.toArrayImpl(): Array<Any?> {
    val size = this.size

    // Every empty result shares this one zero-length array.
    if (size == 0) return EMPTY_ARRAY
    val iterator = iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var index = 0
    var answer = arrayOfNulls<Any?>(size)
    while (true) {
        answer[index] = iterator.next()
        if (++index >= answer.size) {
            if (!iterator.hasNext()) return answer
            // Grows by about 1.5x: an index of 10 gives (31 >>> 1) = 15. If the result overflows
            // to no more than index, it is capped at Int.MAX_VALUE - 2, and beyond that
            // OutOfMemoryError is thrown.
            val newSize = (index * 3 + 1).ushr(1).let { if (it > index) it else { if (index < Int.MAX_VALUE - 2) Int.MAX_VALUE - 2 else throw OutOfMemoryError() } }
            answer = answer.copyOf(newSize)
        } else {
            if (!iterator.hasNext()) return answer.copyOf(index)
        }
    }
}

@PublishedApi
internal fun <T> Collection<T>.toTypedArrayImpl(array: Array<T>): Array<T> {
    val size = this.size

    if (size == 0) {
        // The caller's array comes back with null in slot 0 to mark that there are no elements.
        if (array.size > 0) array[0] = null as T
        return array
    }
    val iterator = iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) array[0] = null as T
        return array
    }
    var index = 0
    @Suppress("UNCHECKED_CAST")
    var answer = (if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size)) as Array<T>
    while (true) {
        answer[index] = iterator.next()
        if (++index >= answer.size) {
            if (!iterator.hasNext()) return answer
            val newSize = (index * 3 + 1).ushr(1).let { if (it > index) it else { if (index < Int.MAX_VALUE - 2) Int.MAX_VALUE - 2 else throw OutOfMemoryError() } }
            answer = Arrays.copyOf(answer, newSize)
        } else {
            if (!iterator.hasNext()) {
                if (answer === array) {
                    @Suppress("UNCHECKED_CAST")
                    answer[index] = null as T // null terminate
                } else {
                    answer = Arrays.copyOf(answer, index)
                }
                return answer
            }
        }
    }
}
