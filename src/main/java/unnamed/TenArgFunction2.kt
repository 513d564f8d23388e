package unnamed

/**
 * Function type taking ten arguments of types [P1] to [P10] and returning [R].
 */
public interface TenArgFunction2<in P1, in P2, in P3, in P4, in P5, in P6, in P7, in P8, in P9, in P10, R> : BaseFunction<R>
