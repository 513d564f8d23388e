/*
 * Maps one P1 value to R; compareWithSelectors compares these results in order.
 */
package unnamed

interface Selector<P1, R> : Outcome<R> {
    fun select(p1: P1): R
}
