/*
 * Generic interface with five input type parameters; only R is passed to Outcome.
 */
package unnamed

interface FiveArgFunction<P1, P2, P3, P4, P5, R> : Outcome<R>
