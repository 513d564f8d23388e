/*
 * Extends Outcome<R> with six more type parameters and no members.
 */
package unnamed

interface HexaFunction<P1, P2, P3, P4, P5, P6, out R> : Outcome<R>
