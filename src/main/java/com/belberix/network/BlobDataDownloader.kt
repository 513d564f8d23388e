/*
 * Downloads a JSON document on an AsyncTask worker thread from the URL passed as the first
 * parameter, trying up to three times. Each attempt checks connectivity, opens a GET connection,
 * has the subclass parse the JSON into a list, and stores that list in items. On the main thread,
 * onPostExecute hands items to onDataLoaded once an attempt has filled it. Subclasses supply
 * blobName, parseItems and onDataLoaded, and may override onFailure.
 */
package com.belberix.network

import android.os.AsyncTask
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject
import unnamed.LogDispatcher
import unnamed.StreamCloser

abstract class BlobDataDownloader<T> : AsyncTask<String, Any, Unit>() {
    enum class STATUS {
        SUCCESS,
        FAILED,
        NO_CONNECTION
    }

    data class BlobResult(val status: STATUS, val throwable: Throwable = Throwable("No error"))

    var items: List<T>? = null

    override fun doInBackground(vararg params: String) {
        // With three attempts and a 2000 ms pause before the second and third, the pauses add
        // about 4 s on top of the connection timeouts.
        val attemptCount = 3
        lateinit var lastAttemptResult: BlobResult

        for (i in 0 until attemptCount) {
            if (i != 0) { // wait before every retry
                Thread.sleep(2000)
            }

            lastAttemptResult = attemptDownload(params[0]);

            if (lastAttemptResult.status == STATUS.SUCCESS) {
                break;
            }

            // NO_CONNECTION attempts are retried as well, but they are not logged.
            if (lastAttemptResult.status == STATUS.FAILED) {
                LogDispatcher.logWarning("Failed to load $blobName blob data from ${i + 1} attempt", "error")
            }
        }

        // Only the last attempt's status counts. If it was NO_CONNECTION, nothing is logged and
        // onFailure is not called. onFailure runs on the worker thread, not the main thread.
        if (lastAttemptResult.status == STATUS.FAILED) {
            LogDispatcher.logError(lastAttemptResult.throwable, "Failed to load $blobName blob data after $attemptCount attempts")
            onFailure()
        }
    }

    fun attemptDownload(urlStr: String?): BlobResult {
        if (!NetworkUtils.instance.isNetworkAvailable()) {
            return BlobResult(STATUS.NO_CONNECTION)
        }
        var inputStream: InputStream? = null
        val result = try {
            val url = URL(urlStr)
            inputStream = openStream(url)
            val jsonStr = BufferedReader(InputStreamReader(inputStream)).readText()
            // items is set only after parseItems returns, so a parse error leaves it as it was.
            items = parseItems(JSONObject(jsonStr))
            BlobResult(STATUS.SUCCESS)
        } catch (e: MalformedURLException) {
            BlobResult(STATUS.FAILED, e)
        } catch (e: Exception) {
            BlobResult(STATUS.FAILED, e)
        }
        // Runs after both the success and the failure branch, so the stream is closed either way.
        StreamCloser.closeQuietly(inputStream)
        return result
    }

    abstract val blobName: String;

    @Throws(JSONException::class)
    abstract fun parseItems(json: JSONObject): List<T>

    abstract fun onDataLoaded(items: List<T>)

    open fun onFailure() {

    }


    /**
     * items is still null when no attempt succeeded, and then onDataLoaded is skipped.
     */
    override fun onPostExecute(result: Unit?) {
        super.onPostExecute(result)
        items?.let { onDataLoaded(it) }
    }

    companion object {
        @Throws(IOException::class)
        private fun openStream(url: URL): InputStream {
            // The read timeout is 15 s and the connect timeout 20 s; the instrumented connection
            // is cast to HttpURLConnection to set the GET method.
            val conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            conn.readTimeout = 15000
            conn.connectTimeout = 20000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            return conn.inputStream
        }
    }

}
