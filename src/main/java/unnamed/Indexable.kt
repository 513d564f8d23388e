/*
 * Extends Outcome<R> so that implementers also report an integer through count().
 */
package unnamed

interface Indexable<R> : Outcome<R> {
    fun count(): Int
}
