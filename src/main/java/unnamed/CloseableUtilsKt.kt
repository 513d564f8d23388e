/*
 * Closes a possibly null Closeable; when a cause exists, a failure in close is attached to it as
 * suppressed instead of thrown.
 */
package unnamed

import java.io.Closeable

fun closeFinally(_this: Closeable?, cause: Throwable?) = when {
    _this == null -> {}
    cause == null -> _this.close()
    else ->
        try {
            _this.close()
        } catch (closeException: Throwable) {
            cause.addSuppressed(closeException)
        }
}
