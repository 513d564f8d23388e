/*
 * Logs app events through AppEventsLogger off the caller's thread. The logger is created as the
 * first task on a single-thread executor, so each later logEvent task runs after it.
 */
package unnamed

import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.belberix.App
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FacebookLogger {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it) }

    private lateinit var facebookLogger: AppEventsLogger

    init {
        executor.execute {
            facebookLogger = AppEventsLogger.newLogger(App.context)
        }
    }

    fun logEvent(eventName: String, params: Bundle?) {
        executor.execute {
            facebookLogger.logEvent(eventName, params)
        }
    }

}
