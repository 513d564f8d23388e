package unnamed

/**
 * A function that takes 3 arguments.
 */
interface TriFunction<P1, P2, P3, out R> : Function<R> {
    /**
     * Lets implementations be called like a three-argument function.
     */
    operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
