/*
 * Checks a backend status endpoint in the background. doInBackground fetches the body and treats a
 * positive integer "downtime" field as maintenance, and onPostExecute then shows the maintenance
 * dialog. The shared downtimeActive flag records that the dialog was shown, so shouldWarn stays
 * false until clearDowntime resets it. Network errors are logged and count as no downtime.
 */
package unnamed

import android.os.AsyncTask
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.belberix.App
import com.belberix.utils.DeveloperTools
import com.belberix.utils.PopupUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

/**
 * Simple class for informing about backend maintenance.
 */
class NetworkStatusValidator : AsyncTask<String, Void, Boolean>() {
    companion object {
        var downtimeActive = false

        /**
         * Example: shouldWarn(2) is true only while downtimeActive is false, and shouldWarn(1) is
         * always false.
         */
        fun shouldWarn(warnThreshold: Int): Boolean {
            return warnThreshold >= 2 && !downtimeActive
        }

        fun clearDowntime() {
            downtimeActive = false
        }
    }

    override fun doInBackground(vararg params: String): Boolean {
        // A null body from fetchStatus skips parsing and reports no downtime.
        fetchStatus()?.let {
            val downtime = JSONObject(it).getInt("downtime")
            return isDowntimeCode(downtime)
        }

        return false
    }

    override fun onPostExecute(result: Boolean) {
        showDowntimePopup(result)
    }

    fun isDowntimeCode(code: Int): Boolean {
        return code > 0
    }

    /**
     * Dev is checked before stage, so a build flagged as both uses the dev endpoint.
     */
    fun getStatusUrl(): URL {
        return when {
            DeveloperTools.instance.isDev -> URL("https://status-dev.backend.example/")
            DeveloperTools.instance.isStage -> URL("https://status-stage.backend.example/")
            else -> URL("https://status-prod.backend.example/")
        }
    }

    /**
     * Runs on the main thread through onPostExecute; a false result leaves downtimeActive
     * untouched.
     */
    fun showDowntimePopup(isDowntime: Boolean) {
        if (isDowntime) {
            PopupUtils.instance.showServerMaintenanceDialog(App.activityRef.get())
            downtimeActive = true
        }
    }

    fun fetchStatus(): String? {
        var connection: HttpURLConnection? = null
        var reader: BufferedReader? = null

        try {
            // The connection is wrapped by Firebase Performance so the request is traced.
            connection = FirebasePerfUrlConnection.instrument(getStatusUrl().openConnection()) as HttpURLConnection?
            connection?.connect()

            // Read the input stream into a String
            val inputStream = connection?.inputStream
            reader = BufferedReader(InputStreamReader(inputStream))

            val buffer = StringBuffer()
            var line = reader!!.readLine()
            while (line != null) {
                // Each line gets a trailing space and newline, which JSONObject parsing skips as
                // whitespace.
                buffer.append(line + " \n")
                line = reader.readLine()
            }

            return buffer.toString()
        } catch (e: MalformedURLException) {
            LogDispatcher.logWarning("NetworkStatusValidator error: $e", "error")
        } catch (e: IOException) {
            LogDispatcher.logWarning("NetworkStatusValidator error: $e", "error")
        } finally {
            connection?.disconnect()
            try {
                reader?.close()
            } catch (e: IOException) {
                LogDispatcher.logWarning("NetworkStatusValidator error: $e", "error")
            }
        }
        return null
    }
}
