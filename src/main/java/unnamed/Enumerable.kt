package unnamed

/**
 * Covariant T lets an Enumerable<Sub> serve as Enumerable<Super>. The operator iterator enables
 * for-loops.
 */
interface Enumerable<out T> {

    /**
     * Returns an iterator over elements of type `T`.
     */
    operator fun iterator(): Iterator<T>
}
