package unnamed

/**
 * Waits and joins without the checked InterruptedException: an interrupt ends the wait, and the
 * caller's loop checks its condition again.
 */
object ThreadUtils {
    /** The caller holds the lock's monitor. */
    @JvmStatic
    fun waitOn(lock: Any) {
        try {
            (lock as Object).wait()
        } catch (e: InterruptedException) {
        }
    }

    @JvmStatic
    fun waitOn(lock: Any, timeoutMs: Long) {
        try {
            (lock as Object).wait(timeoutMs)
        } catch (e: InterruptedException) {
        }
    }

    @JvmStatic
    fun join(thread: Thread) {
        try {
            thread.join()
        } catch (e: InterruptedException) {
        }
    }
}
