/*
 * Wraps a no-argument lambda as a Runnable and discards whatever it returns.
 */
package unnamed

class ActionRunnable2(@field:JvmField val action: () -> Any?) : Runnable {
    override fun run() {
        action()
    }
}
