/*
 * Callback contract: onCancel when abandoned, otherwise onResult with a possibly null
 * CallbackResult.
 */
package unnamed

interface Callback2 {
    fun onCancel()

    fun onResult(result: CallbackResult?)
}
