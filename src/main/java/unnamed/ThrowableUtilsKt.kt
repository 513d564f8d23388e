/*
 * Extension that forwards to AddSuppressedHelper.addSuppressed with the receiver as the first
 * argument.
 */
package unnamed

fun Throwable.addSuppressed(exception: Throwable) =
    AddSuppressedHelper.addSuppressed(this, exception)
