package unnamed

/**
 * An [Outcome] whose result is returned by [produce]
 */
public fun interface ResultProvider<R: Any?> : Outcome<R> {
    /**
     * Supplies this outcome's result; R may be a nullable type.
     */
    public fun produce(): R
}
