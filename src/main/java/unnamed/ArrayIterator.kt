/*
 * Iterates over an array from index 0 to its end, one element per call to next.
 */
package unnamed

import java.util.NoSuchElementException

class ArrayIterator<out T>(private val array: Array<out T>) : Iterator<T> {
    private var index = 0
    public override fun hasNext(): Boolean = index < array.size

    public override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoes the increment, so a failed call leaves the position where it was.
            index--
            throw NoSuchElementException(e.message)
        }
    }

}
