/*
 * Yields values from start to end inclusive, moving by step and counting down when step is not
 * positive. Iteration ends right after the value equal to end is returned, so start 0, end 6, step
 * 2 yields 0, 2, 4, 6.
 */
package unnamed

import java.util.NoSuchElementException

class IntRangeIterator(start: Int, val end: Int, val step: Int) : IntIterator() {
    private var remaining = if (step > 0) start <= end else start >= end
    private var next = if (remaining) start else end

    override fun hasNext() = remaining

    override fun nextInt(): Int {
        if (remaining) {
            val result = next
            if (result == end) {
                remaining = false
            }
            else {
                next += step
            }
            return result
        }
        else {
            throw NoSuchElementException()
        }
    }
}
