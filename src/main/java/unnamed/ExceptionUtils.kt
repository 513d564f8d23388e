/*
 * Reports an unexpected state: developer builds throw an IllegalStateException at once, other
 * builds only log it through LogDispatcher.
 */
package unnamed

import com.belberix.utils.DeveloperTools

object ExceptionUtils {

    fun reportError(message: String) {
        val e = IllegalStateException(message).apply {
            trimStackTrace(this)
        }

        if (DeveloperTools.instance.isDev) {
            throw e
        } else {
            LogDispatcher.logError(e, "Bad developer allowed this!")
        }
    }

    // drops the first frame that belongs to this utility from the trace
    private fun trimStackTrace(e: Throwable) {
        // For a frame in ExceptionUtils.kt the simple name is ExceptionUtils; frames with no file
        // name map to null and never match.
        val indexOfUtil = e.stackTrace.indexOfFirst {
            "ExceptionUtils" == it.getSimpleFileName()
        }
        if (indexOfUtil == -1) {
            return
        }
        val oldTrace = e.stackTrace.toMutableList().apply {
            removeAt(indexOfUtil)
        }.toTypedArray()
        e.stackTrace = oldTrace
    }

    private fun StackTraceElement?.getSimpleFileName() =
            this?.fileName?.substringBefore('.')
}
