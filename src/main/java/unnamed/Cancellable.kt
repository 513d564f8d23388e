/*
 * Declares a single read-only flag that reports cancellation state.
 */
package unnamed

interface Cancellable {
    val isCancelled: Boolean
}
