/*
 * Writes app log lines through android.util.Log, each prefixed by formatMessage with the current
 * user's safe name and App.maxPlayers. Error and tagged-warning calls reach Log unconditionally,
 * while the info, debug, verbose and logWarning paths are dropped unless DeveloperTools reports a
 * dev build. The nullable-message helpers turn null into the text "null" and use the tag
 * "PlatoApp".
 */
package unnamed

import android.util.Log
import com.belberix.App
import com.belberix.utils.DeveloperTools

@Suppress("unused")
object AppLogger {

    fun logError(errorMsg: String?) {
        logErrorTagged(errorMsg ?: "null", "PlatoApp")
    }

    fun logErrorTagged(errorMsg: String, tag: String) {
        Log.e(tag, formatMessage(errorMsg))
    }

    fun logInfo(infoMsg: String, tag: String) {
        if (DeveloperTools.instance.isDev) {
            Log.i(tag, formatMessage(infoMsg))
        }
    }

    fun logDebug(infoMsg: String?) {
        logInfo(infoMsg ?: "null", "PlatoApp")
    }

    fun logVerbose(verboseMsg: String, tag: String) {
        if (DeveloperTools.instance.isDev) {
            Log.v(tag, formatMessage(verboseMsg))
        }
    }

    fun logWarning(warningMsg: String?) {
        logVerbose(warningMsg ?: "null", "PlatoApp")
    }

    fun logWarningDefault(warningMsg: String?) {
        logWarningTagged(warningMsg ?: "null", "PlatoApp")
    }

    fun logWarningTagged(warningMsg: String, tag: String) {
        Log.w(tag, formatMessage(warningMsg))
    }

    fun logThrowable(e: Throwable) {
        // Produces two separate error entries: the throwable's own text, then every stack frame
        // joined one per line.
        logError(e.toString())
        logError(e.stackTrace.joinToString(separator = "\n"))
    }

    fun formatMessage(message: String): String {
        val gameId = App.maxPlayers
        val myUserName = App.me?.safeName
        // A null App.me gives a prefix like "pcid=null-..." because string templates print null as
        // "null".
        return "pcid=$myUserName-$gameId $message"
    }

    fun formatStackTrace(stack: Array<StackTraceElement>): String {
        val sb = StringBuilder()
        var i = 0
        for (trace in stack) {
            // Keeps frames 1 through 10 and drops frame 0, so a 15-frame stack yields frames 1..10
            // and a one-frame stack yields an empty string; the break at 11 ends the loop early.
            if (i in 1..10) {
                sb.append(trace)
                sb.append("\n")
            }

            if (i == 11) break

            i++
        }

        return sb.toString()
    }

    fun formatThrowable(throwable: Throwable): String {
        val errorText = throwable.toString()
        val stackTrace = throwable.stackTrace

        return "${errorText}\n${formatStackTrace(stackTrace)}"
    }
}
