/*
 * Lazily computed iterator: hasNext asks the subclass's computeNext for the next item, and
 * computeNext must call setNext or markDone. next hands out the buffered item and resets the
 * state, so the following hasNext computes again.
 */
package unnamed

import java.util.NoSuchElementException

private enum class State { Ready, NotReady, Done, Failed }

abstract class BufferedIterator<T> : Iterator<T> {
    private var state: State = State.NotReady
    private var nextItem: T? = null

    protected fun setNext(item: T) {
        nextItem = item
        state = State.Ready
    }

    protected abstract fun computeNext()

    protected fun tryComputeNext(): Boolean {
        // Marked Failed first, so if computeNext throws, or returns without calling setNext or
        // markDone, every later hasNext throws instead of retrying.
        state = State.Failed
        computeNext()
        return state == State.Ready
    }

    protected fun markDone() {
        state = State.Done
    }

    override fun hasNext(): Boolean {
        if (state == State.Failed) throw IllegalArgumentException("Failed requirement.")

        return when (state) {
            State.Done -> false
            State.Ready -> true
            else -> tryComputeNext()
        }
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        state = State.NotReady
        @Suppress("UNCHECKED_CAST")
        return nextItem as T
    }
}
