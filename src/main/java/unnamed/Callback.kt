package unnamed

/**
 * Callback with result type [R].
 */
interface Callback<R>
