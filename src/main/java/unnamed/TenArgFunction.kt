/*
 * Declares nine input type parameters and a result R on Outcome, adding no members.
 */
package unnamed

interface TenArgFunction<in P1, in P2, in P3, in P4, in P5, in P6, in P7, in P8, in P9, out R> :
        Outcome<R>
