package unnamed

/**
 * A function that takes four arguments, and produces a result.
 */
interface Function4<P1, P2, P3, P4, R> : Function<R>
