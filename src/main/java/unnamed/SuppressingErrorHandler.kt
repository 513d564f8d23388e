/*
 * Attaches exception to cause as a suppressed exception using Throwable.addSuppressed.
 */
package unnamed

internal class SuppressingErrorHandler : ThrowableSuppressor() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
