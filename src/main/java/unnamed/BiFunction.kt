/*
 * A two-argument function type that is also an Outcome of its result.
 */
package unnamed

interface BiFunction<in P1, in P2, out R> : Outcome<R> {
    fun invoke(p1: P1, p2: P2): R
}
