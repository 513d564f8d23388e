package unnamed

import android.text.TextUtils
import android.util.Log
import com.belberix.App
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Posts log entries (the "Kibana" log) as JSON to the environment's report upload URI, one at a
 * time on a background thread. Nothing is posted while the server has not sent that URI. A failed
 * post is written to logcat only, so posting never logs through LogDispatcher again.
 */
object ReportPoster {
    private val executor = Executors.newSingleThreadExecutor()

    fun postInfo(description: String?) {
        post(entry("app", "info", description ?: "null"))
    }

    fun postMessage(message: String, level: String) {
        post(entry("app", level, message))
    }

    fun postError(throwable: Throwable, message: String) {
        val json = entry("app", "error", message)
        json.put("stacktrace", AppLogger.formatThrowable(throwable))
        post(json)
    }

    fun postEvent(subComponent: String, data: JSONObject, level: String, message: String) {
        val json = entry(subComponent, level, message)
        json.put("data", data)
        post(json)
    }

    /** A metric: a number (an id or a duration in ms) and a value, under a tag. */
    fun postEvent(metric: Long, subComponent: String, tag: String, value: Long) {
        val data = JSONObject()
        data.put("metric", metric)
        data.put("value", value)
        postEvent(subComponent, data, "info", tag)
    }

    private fun entry(subComponent: String, level: String, message: String): JSONObject {
        val json = JSONObject()
        json.put("time", System.currentTimeMillis())
        json.put("uid", App.me?.id?.toString())
        json.put("did", App.maxPlayers)
        json.put("subComponent", subComponent)
        json.put("level", level)
        json.put("message", message)
        return json
    }

    private fun post(json: JSONObject) {
        val uri = App.environment?.report_upload_uri
        if (TextUtils.isEmpty(uri)) {
            return
        }
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(uri).openConnection() as HttpURLConnection
                connection.connectTimeout = 10 * 1000
                connection.readTimeout = 10 * 1000
                connection.doOutput = true
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                val body = json.toString().toByteArray(Charset.forName("UTF-8"))
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.w("ReportPoster", "log post answered $code")
                }
            } catch (e: Exception) {
                Log.w("ReportPoster", "log post failed: $e")
            } finally {
                connection?.disconnect()
            }
        }
    }
}
