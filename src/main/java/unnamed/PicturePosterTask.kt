/*
 * Uploads image bytes by HTTP POST on an AsyncTask and hands a PicturePosterResult to a callback.
 * enqueueUpload is the only way to create and start the task. doInBackground runs uploadImage on a
 * worker thread and repeats it once when the first failure is marked retryable. onPostExecute then
 * passes the final result to the callback on the main thread.
 */
package unnamed

import android.os.AsyncTask
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.plato.android.R
import com.belberix.App
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONObject

class PicturePosterTask private constructor(
    private val imageBytes: ByteArray,
    private val authToken: String?,
    private val onFinished: (PicturePosterResult) -> Unit
) : AsyncTask<Void, Void, PicturePosterTask.PicturePosterResult>() {
    /**
     * On success only token is set, and the description stays "Blank result". Failures fill the
     * description and, where available, a string resource id and the thrown error. retryCanHelp
     * decides whether doInBackground tries again.
     */
    data class PicturePosterResult(
        var token: String? = null,
        var resultTechnicalDescription: String = "Blank result",
        var errorDescriptionResId: Int? = null,
        var optionalError: Throwable? = null,
        var retryCanHelp: Boolean = false
    )

    companion object {
        fun enqueueUpload(
            data: ByteArray,
            authToken: String?,
            onPostingFinished: (PicturePosterResult) -> Unit
        ) {
            PicturePosterTask(data, authToken, onPostingFinished).execute()
        }
    }

    private fun uploadImage(): PicturePosterResult {
        val result = PicturePosterResult()
        var connection: HttpURLConnection? = null
        try {
            val uploadUrl = URL(App.environment.profile_upload_uri)
            connection = FirebasePerfUrlConnection.instrument(uploadUrl.openConnection()) as HttpURLConnection
            connection!!.doOutput = true
            connection.requestMethod = "POST"

            connection.setRequestProperty("X-Auth-Token", authToken)
            connection.setRequestProperty("Content-Type", "image/webp")

            // The body length is fixed to the exact byte count, so the request streams without
            // buffering and must write exactly imageBytes.size bytes.
            connection.setFixedLengthStreamingMode(imageBytes.size)
            DataOutputStream(connection.outputStream).write(imageBytes)

            when {
                connection.responseCode == HttpURLConnection.HTTP_OK -> {
                    // The lines are joined without separators and parsed as JSON. A missing
                    // "token" key makes getString throw JSONException, which lands in the generic
                    // catch as a non-retryable failure.
                    val builder = StringBuilder()
                    val stream = BufferedReader(
                        InputStreamReader(connection.inputStream, Charset.forName("UTF-8"))
                    )

                    var currentLine = stream.readLine()
                    while (currentLine != null) {
                        builder.append(currentLine)
                        currentLine = stream.readLine()
                    }

                    result.token = JSONObject(builder.toString()).getString("token")
                }
                // Codes 502 and 504 count as transient, 406 as rejected content that a retry would
                // not change, and any other code as retryable without a user-facing message.
                connection.responseCode == HttpURLConnection.HTTP_BAD_GATEWAY ||
                        connection.responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                    result.retryCanHelp = true
                    result.errorDescriptionResId = R.string.plato_error_post_picture_bad_network
                    result.resultTechnicalDescription = "Bad network connection"
                }
                connection.responseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE -> {
                    result.errorDescriptionResId = R.string.plato_error_post_picture_bad_content
                    result.resultTechnicalDescription = "Bad content"
                }
                else -> {
                    result.retryCanHelp = true
                    result.resultTechnicalDescription = "Bad response code: ${connection.responseCode}"
                }
            }

            return result
        } catch (e: IOException) {
            result.retryCanHelp = true
            result.optionalError = e
            result.resultTechnicalDescription = "IOException while uploading image (see stacktrace)"
            return result
        } catch (e: Exception) {
            result.optionalError = e
            result.resultTechnicalDescription = "Exception while uploading image (see stacktrace)"
            return result
        } finally {
            // Runs on every path, including the returns inside try and catch.
            connection?.disconnect()
        }
    }

    override fun doInBackground(vararg xxx: Void?): PicturePosterResult {
        val firstTry = uploadImage()
        // There are at most two attempts. For example, a 504 first triggers one more upload whose
        // result is returned as is, while a 406 or a success returns immediately.
        return if (firstTry.token != null || !firstTry.retryCanHelp) {
            firstTry
        } else {
            uploadImage()
        }
    }

    override fun onPostExecute(result: PicturePosterResult) {
        onFinished(result)
    }
}
